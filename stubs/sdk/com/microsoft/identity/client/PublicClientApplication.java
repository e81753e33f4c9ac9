// Stand-in for MSAL (Microsoft Authentication Library): only the members this project calls,
// written from its callers. Plain sign-in without a browser or Microsoft's service: the
// interactive sign-in signs in the account named by the system property "app.msal_user" (unset,
// it fails); accounts are kept in the app's preferences "msal_standin", and each has a plain
// token that a local Graph stand-in accepts. The raw JSON config resource is read for its
// client_id and first authority. Interactive results come on the main thread, as MSAL's do.
package com.microsoft.identity.client;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import com.microsoft.identity.client.exception.MsalException;

import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Date;
import java.util.UUID;

/**
 * Unlike MSAL, the activity and scopes are ignored and no prompt is shown; every token expires one
 * hour after it is made and has no tenant id.
 */
public class PublicClientApplication implements IMultipleAccountPublicClientApplication {
    public static final String USER_PROPERTY = "app.msal_user";

    private final SharedPreferences accounts;
    private final PublicClientApplicationConfiguration configuration;

    PublicClientApplication(Context context, PublicClientApplicationConfiguration configuration) {
        this.accounts = context.getSharedPreferences("msal_standin", Context.MODE_PRIVATE);
        this.configuration = configuration;
    }

    /**
     * The listener is called on the caller's thread before this method returns, where MSAL calls
     * it later; only the presence of client_id and the first authority_url are read.
     */
    public static void createMultipleAccountPublicClientApplication(Context context, int configFileResourceId,
            IPublicClientApplication.IMultipleAccountApplicationCreatedListener listener) {
        try {
            String text;
            try (InputStream in = context.getResources().openRawResource(configFileResourceId)) {
                text = IOUtils.toString(in, StandardCharsets.UTF_8);
            }
            JSONObject config = new JSONObject(text);
            config.getString("client_id");
            String authority = "https://login.microsoftonline.com/common";
            JSONArray authorities = config.optJSONArray("authorities");
            if (authorities != null && authorities.length() > 0) {
                authority = authorities.getJSONObject(0).optString("authority_url", authority);
            }
            listener.onCreated(new PublicClientApplication(context,
                    new PublicClientApplicationConfiguration(new URL(authority))));
        } catch (Exception e) {
            listener.onError(new MsalException("invalid_configuration", e.toString()));
        }
    }

    @Override
    public PublicClientApplicationConfiguration getConfiguration() {
        return configuration;
    }

    @Override
    public void acquireToken(Activity activity, String[] scopes, final AuthenticationCallback callback) {
        Handler main = new Handler(Looper.getMainLooper());
        final String user = System.getProperty(USER_PROPERTY);
        if (user == null || user.isEmpty()) {
            main.post(() -> callback.onError(new MsalException("no_account", "No account to sign in")));
            return;
        }
        String id = accounts.getString(user, null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            accounts.edit().putString(user, id).apply();
        }
        final IAuthenticationResult result = result(account(user, id));
        main.post(() -> callback.onSuccess(result));
    }

    /**
     * Scopes and authority are ignored, accounts are looked up by username alone, and
     * removeAccount reports true even for an account that was never stored.
     */
    @Override
    public IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
            throws MsalException {
        if (getAccount(account.getUsername()) == null) {
            throw new MsalException("no_account", "Account is not signed in");
        }
        return result(account);
    }

    @Override
    public IAccount getAccount(String identifier) {
        String id = accounts.getString(identifier, null);
        return id == null ? null : account(identifier, id);
    }

    @Override
    public boolean removeAccount(IAccount account) {
        accounts.edit().remove(account.getUsername()).apply();
        return true;
    }

    private static IAccount account(final String username, final String id) {
        return new IAccount() {
            public String getUsername() {
                return username;
            }

            public String getId() {
                return id;
            }
        };
    }

    private static IAuthenticationResult result(final IAccount account) {
        final Date expires = new Date(System.currentTimeMillis() + 3600 * 1000L);
        return new IAuthenticationResult() {
            public String getAccessToken() {
                return "standin-token-" + account.getId();
            }

            public IAccount getAccount() {
                return account;
            }

            public Date getExpiresOn() {
                return expires;
            }

            public String getTenantId() {
                return null;
            }
        };
    }
}
