// Stand-in for MSAL (Microsoft Authentication Library): a signed-in account, only the members this
// project calls, written from its callers.
package com.microsoft.identity.client;

public interface IAccount {
    String getUsername();

    String getId();
}
