// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;

public class BoxApiFolder extends BoxApi {
    public BoxApiFolder(BoxSession session) {
        super(session);
    }

    private String folderUrl(String id) {
        return getBaseUri() + "/folders/" + id;
    }

    /** GET /folders/{id}/items, one page of up to 1000 items */
    public BoxRequest<BoxIteratorItems> getItemsRequest(String id) {
        return new BoxRequest<BoxIteratorItems>(mSession, "GET", folderUrl(id) + "/items", BoxIteratorItems.class, null, null)
                .setLimit(1000).setOffset(0);
    }

    /** POST /folders {name, parent} */
    public BoxRequest<BoxFolder> getCreateRequest(String parentId, String name) {
        return new BoxRequest<BoxFolder>(mSession, "POST", getBaseUri() + "/folders", BoxFolder.class, null, null)
                .setName(name).setParentId(parentId);
    }

    /** PUT /folders/{id} with the name or parent set on the request */
    public BoxRequest<BoxFolder> getUpdateRequest(String id) {
        return new BoxRequest<BoxFolder>(mSession, "PUT", folderUrl(id), BoxFolder.class, null, null);
    }

    /** DELETE /folders/{id} */
    public BoxRequest<BoxFolder> getDeleteRequest(String id) {
        return new BoxRequest<BoxFolder>(mSession, "DELETE", folderUrl(id), BoxFolder.class, null, null);
    }
}
