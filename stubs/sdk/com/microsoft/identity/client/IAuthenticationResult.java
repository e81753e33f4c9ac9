// Stand-in for MSAL (Microsoft Authentication Library): a token result, only the members this
// project calls, written from its callers.
package com.microsoft.identity.client;

import java.util.Date;

public interface IAuthenticationResult {
    String getAccessToken();

    IAccount getAccount();

    Date getExpiresOn();

    String getTenantId();
}
