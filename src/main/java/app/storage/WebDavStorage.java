/*
 * Builds the root entry for a WebDAV server, making sure the configured URL ends in a
 * "remote.php/webdav" endpoint and keeping only its path part.
 */
package app.storage;

import android.net.Uri;

import java.net.URI;

import app.model2.FileEntry;
import app.model2.ServerConnection;

import app.filesystem.OperationResult;

public class WebDavStorage extends WebDavProvider {
    public WebDavStorage(final ServerConnection store) {
        super(store);
    }

    @Override
    public OperationResult getRoot() {
        final FileEntry file = new FileEntry();
        file.setName(store.getName());
        String url = (String) getStore().getOptions().get("SERVER_URL");
        // A URL that lacks the segment gets it appended, adding a slash only when the URL does not
        // already end in one.
        if (!url.contains("remote.php/webdav")) {
            if (url.endsWith("/")) {
                url += "remote.php/webdav";
            } else {
                url += "/remote.php/webdav";
            }
        }
        // Reserved URL characters are left as they are while other characters are percent-encoded,
        // so URI.create can parse the string and getPath yields, e.g., "/remote.php/webdav".
        final String encode = Uri.encode(url, "[]:/&#?=@");
        file.setPath(URI.create(encode).getPath());
        file.setFolder(true);
        file.setServerId(getStore().getUuid());
        file.setProtocolType(store.getProtocolType());
        return new OperationResult(file);
    }
}
