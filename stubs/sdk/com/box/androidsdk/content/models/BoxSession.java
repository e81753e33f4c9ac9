// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
// Plain sign-in, no browser: authenticate asks the token endpoint (/oauth2/token on the api host,
// see BoxConfig.url) for a token with the client credentials, for the session's user when it has
// one, then reads the user id from /users/me. The listener is always called, on a background
// thread, also on failure.
package com.box.androidsdk.content.models;

import android.content.Context;

import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxConfig;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.requests.BoxResponse;

import org.json.JSONObject;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Scanner;

public class BoxSession {
    private String userId;
    private BoxAuthentication.BoxAuthenticationInfo authInfo;

    public BoxSession(Context context, String userId) {
        this.userId = userId;
    }

    public String getUserId() {
        return userId;
    }

    public BoxAuthentication.BoxAuthenticationInfo getAuthInfo() {
        return authInfo;
    }

    public void authenticate(Context context, final BoxFutureTask.OnCompletedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Exception error = null;
                try {
                    signIn();
                } catch (Exception e) {
                    error = e;
                }
                listener.onCompleted(new BoxResponse(BoxSession.this, error));
            }
        }).start();
    }

    private void signIn() throws Exception {
        String form = "grant_type=client_credentials"
                + "&client_id=" + URLEncoder.encode(String.valueOf(BoxConfig.CLIENT_ID), "UTF-8")
                + "&client_secret=" + URLEncoder.encode(String.valueOf(BoxConfig.CLIENT_SECRET), "UTF-8")
                + (userId == null ? "" : "&box_subject_type=user&box_subject_id=" + URLEncoder.encode(userId, "UTF-8"));
        HttpURLConnection c = (HttpURLConnection) new URL(BoxConfig.url("api", "/oauth2/token")).openConnection();
        try {
            c.setConnectTimeout(15000);
            c.setReadTimeout(30000);
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = c.getOutputStream()) {
                out.write(form.getBytes("UTF-8"));
            }
            if (c.getResponseCode() != 200) {
                throw new BoxException("Sign-in failed: " + c.getResponseMessage(), c.getResponseCode());
            }
            Scanner scanner = new Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
            JSONObject token = new JSONObject(scanner.hasNext() ? scanner.next() : "{}");
            BoxAuthentication.BoxAuthenticationInfo info = new BoxAuthentication.BoxAuthenticationInfo();
            info.setAccessToken(token.getString("access_token"));
            authInfo = info;
        } finally {
            c.disconnect();
        }
        userId = new BoxApiUser(this).getCurrentUserInfoRequest().send().getId();
    }
}
