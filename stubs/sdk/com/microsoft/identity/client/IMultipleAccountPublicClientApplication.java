// Stand-in for MSAL (Microsoft Authentication Library): only the members this project calls,
// written from its callers.
package com.microsoft.identity.client;

import android.app.Activity;

import com.microsoft.identity.client.exception.MsalException;

public interface IMultipleAccountPublicClientApplication extends IPublicClientApplication {
    void acquireToken(Activity activity, String[] scopes, AuthenticationCallback callback);

    IAuthenticationResult acquireTokenSilent(String[] scopes, IAccount account, String authority)
            throws MsalException, InterruptedException;

    IAccount getAccount(String identifier) throws MsalException, InterruptedException;

    boolean removeAccount(IAccount account) throws MsalException, InterruptedException;
}
