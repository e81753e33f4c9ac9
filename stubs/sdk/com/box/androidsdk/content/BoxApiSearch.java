// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiSearch extends BoxApi {
    public BoxApiSearch(BoxSession session) {
        super(session);
    }

    /** GET /search?query= (one page; offset and limit are set on the request) */
    public BoxRequest<BoxIteratorItems> getSearchRequest(String query) {
        return new BoxRequest<BoxIteratorItems>(mSession, "GET", getBaseUri() + "/search", BoxIteratorItems.class, null, null)
                .setQuery("query", query);
    }
}
