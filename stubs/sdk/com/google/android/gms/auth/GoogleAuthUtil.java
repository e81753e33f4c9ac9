// Stand-in for Google Play Services (auth): only the members that google-api-client-android's
// GoogleAccountCredential calls, written from its calls. Plain sign-in: no Play Services, no
// Google service; the token is a plain string naming the account, which a local Drive stand-in
// accepts.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public final class GoogleAuthUtil {
    private GoogleAuthUtil() {
    }

    public static String getToken(Context context, String accountName, String scope)
            throws IOException, UserRecoverableAuthException, GoogleAuthException {
        return "standin-token-" + accountName;
    }

    public static void clearToken(Context context, String token) throws GoogleAuthException, IOException {
    }
}
