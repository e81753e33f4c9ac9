// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiUser extends BoxApi {
    public BoxApiUser(BoxSession session) {
        super(session);
    }

    /** GET /users/me */
    public BoxRequest<BoxUser> getCurrentUserInfoRequest() {
        return new BoxRequest<BoxUser>(mSession, "GET", getBaseUri() + "/users/me", BoxUser.class, null, null);
    }
}
