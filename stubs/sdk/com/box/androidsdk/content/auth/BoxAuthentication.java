// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content.auth;

import com.box.androidsdk.content.models.BoxSession;

public class BoxAuthentication {
    private static final BoxAuthentication INSTANCE = new BoxAuthentication();

    public static BoxAuthentication getInstance() {
        return INSTANCE;
    }

    /** Forgets the session's token; the next sign-in asks for a new one. */
    public void logout(BoxSession session) {
        if (session.getAuthInfo() != null) {
            session.getAuthInfo().setAccessToken(null);
        }
    }

    public static class BoxAuthenticationInfo {
        private String accessToken;

        public String accessToken() {
            return accessToken;
        }

        public void setAccessToken(String accessToken) {
            this.accessToken = accessToken;
        }
    }
}
