/*
 * Extends the Box file API so code in this package can get a file's download URL through the
 * static resolveDownloadUrl. That method delegates to the inherited getFileDownloadUrl for the
 * given item id.
 */
package app.storage;

import com.box.androidsdk.content.BoxApiFile;

class BoxDownloadUrlApi
        extends BoxApiFile {
    final BoxProvider provider;

    BoxDownloadUrlApi(final BoxProvider provider, final com.box.androidsdk.content.models.BoxSession session) {
        super(session);
        this.provider = provider;
    }

    static String resolveDownloadUrl(final BoxDownloadUrlApi api, final String normalizedPath) {
        return api.fileDownloadUrl(normalizedPath);
    }

    private String fileDownloadUrl(final String normalizedPath) {
        return super.getFileDownloadUrl(normalizedPath);
    }
}
