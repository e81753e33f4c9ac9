package app.network;

import java.util.Date;

/**
 * One resource of a WebDAV listing. The path is the decoded path part of its href; a folder's
 * path ends with "/".
 */
public class WebDavFileEntry {
    private final String path;
    private final String name;
    private final boolean folder;
    private final long size;
    private final Date lastModifiedDate;

    public WebDavFileEntry(String path, boolean folder, long size, Date lastModifiedDate) {
        if (folder && !path.endsWith("/")) {
            path = path + "/";
        }
        this.path = path;
        this.folder = folder;
        this.size = size;
        this.lastModifiedDate = lastModifiedDate;
        String trimmed = path.endsWith("/") ? path.substring(0, path.length() - 1) : path;
        this.name = trimmed.substring(trimmed.lastIndexOf('/') + 1);
    }

    /** The last path segment, decoded. */
    public String getName() {
        return name;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    /** Bytes of a file (getcontentlength); 0 when not given. */
    public long getSize() {
        return size;
    }

    /** getlastmodified, or null when not given. */
    public Date getLastModifiedDate() {
        return lastModifiedDate;
    }
}
