// Stand-in for MSAL (Microsoft Authentication Library): the interactive sign-in callback, only the
// members this project calls, written from its callers.
package com.microsoft.identity.client;

import com.microsoft.identity.client.exception.MsalException;

public interface AuthenticationCallback {
    void onSuccess(IAuthenticationResult authenticationResult);

    void onError(MsalException exception);

    void onCancel();
}
