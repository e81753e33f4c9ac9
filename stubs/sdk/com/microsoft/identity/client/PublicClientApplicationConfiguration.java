// Stand-in for MSAL (Microsoft Authentication Library): the configuration read from the raw JSON
// config resource, only the members this project calls, written from its callers.
package com.microsoft.identity.client;

import java.net.URL;

public class PublicClientApplicationConfiguration {
    private final Authority defaultAuthority;

    PublicClientApplicationConfiguration(URL authorityUrl) {
        defaultAuthority = new Authority(authorityUrl);
    }

    public Authority getDefaultAuthority() {
        return defaultAuthority;
    }

    public static class Authority {
        private final URL authorityUrl;

        Authority(URL authorityUrl) {
            this.authorityUrl = authorityUrl;
        }

        public URL getAuthorityURL() {
            return authorityUrl;
        }
    }
}
