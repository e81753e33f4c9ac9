// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxSession;

public class BoxApi {
    protected final BoxSession mSession;

    public BoxApi(BoxSession session) {
        mSession = session;
    }

    protected String getBaseUri() {
        return BoxConfig.url("api", "/2.0");
    }

    protected String getBaseUploadUri() {
        return BoxConfig.url("upload", "/api/2.0");
    }
}
