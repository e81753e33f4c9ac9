// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content.requests;

import com.box.androidsdk.content.models.BoxSession;

import java.io.OutputStream;

public class BoxRequestsFile {
    /** GET of a file's content into a stream; send() returns null. */
    public static class DownloadFile extends BoxRequest<Object> {
        public DownloadFile(BoxSession session, String url, OutputStream out) {
            super(session, "GET", url, Object.class, null, out);
        }
    }
}
