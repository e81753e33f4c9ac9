// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content;

import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxSession;
import com.box.androidsdk.content.requests.BoxRequest;
import com.box.androidsdk.content.requests.BoxRequestsFile;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class BoxApiFile extends BoxApi {
    public BoxApiFile(BoxSession session) {
        super(session);
    }

    private String fileUrl(String id) {
        return getBaseUri() + "/files/" + id;
    }

    /** GET /files/{id}/content: the file's bytes, or a redirect to them */
    protected String getFileDownloadUrl(String id) {
        return fileUrl(id) + "/content";
    }

    /** GET /files/{id} */
    public BoxRequest<BoxFile> getInfoRequest(String id) {
        return new BoxRequest<BoxFile>(mSession, "GET", fileUrl(id), BoxFile.class, null, null);
    }

    /** PUT /files/{id} with the name or parent set on the request */
    public BoxRequest<BoxFile> getUpdateRequest(String id) {
        return new BoxRequest<BoxFile>(mSession, "PUT", fileUrl(id), BoxFile.class, null, null);
    }

    /** DELETE /files/{id} */
    public BoxRequest<BoxFile> getDeleteRequest(String id) {
        return new BoxRequest<BoxFile>(mSession, "DELETE", fileUrl(id), BoxFile.class, null, null);
    }

    /** POST (upload host) /files/content, multipart attributes {name, parent} and file */
    public BoxRequest<BoxFile> getUploadRequest(InputStream in, String name, String folderId) {
        return new BoxRequest<BoxFile>(mSession, "POST", getBaseUploadUri() + "/files/content", BoxFile.class, in, null)
                .setName(name).setParentId(folderId);
    }

    /** POST (upload host) /files/{id}/content: a new version of the file */
    public BoxRequest<BoxFile> getUploadNewVersionRequest(InputStream in, String fileId) {
        return new BoxRequest<BoxFile>(mSession, "POST", getBaseUploadUri() + "/files/" + fileId + "/content", BoxFile.class, in, null);
    }

    /** GET /files/{id}/content into the stream, which is closed at the end */
    public BoxRequestsFile.DownloadFile getDownloadRequest(OutputStream out, String id) {
        return new BoxRequestsFile.DownloadFile(mSession, getFileDownloadUrl(id), out);
    }

    /** GET /files/{id}/thumbnail.png into the file; the size limits are set on the request */
    public BoxRequest<BoxFile> getDownloadThumbnailRequest(File target, String id) throws IOException {
        return new BoxRequest<BoxFile>(mSession, "GET", fileUrl(id) + "/thumbnail.png", BoxFile.class, null, new FileOutputStream(target));
    }
}
