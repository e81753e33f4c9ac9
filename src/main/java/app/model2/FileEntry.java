package app.model2;

import androidx.documentfile.provider.DocumentFile;

import app.storage.MediaStoreInfo;

import java.io.Serializable;

/**
 * One file or folder of any connection. The path is the provider's key for the item: an absolute
 * path for local, media-store, SMB, FTP, SFTP, WebDAV and external-storage entries, a path for
 * Dropbox and an item id for Box, Drive and OneDrive. Some fields carry provider data under
 * general names: hash is a link target, owner the FTP working folder of a listing, permissions a
 * drive id, alternateId a download URL, thumbnailUrl the item to overwrite.
 */
public class FileEntry implements Serializable, Cloneable {

    private String path;
    private String name;
    private FileEntry parent;
    private String serverId;
    private ProtocolType protocolType;
    private boolean folder;
    private long size;
    private long lastModified;
    private boolean hidden;
    private String hash;
    private String owner;
    private String permissions;
    private String alternateId;
    private String thumbnailUrl;
    private String thumbnail;
    private String preview;
    private String mimeType;
    private MediaStoreInfo connection;
    private transient DocumentFile documentFile;

    /**
     * A local file or folder; the name is the path's last segment.
     */
    public static FileEntry createLocal(String path, boolean folder) {
        FileEntry entry = new FileEntry();
        entry.setPath(path);
        entry.setFolder(folder);
        entry.setName(new java.io.File(path).getName());
        entry.setProtocolType(ProtocolType.ProtocolTypeLocal);
        return entry;
    }

    @Override
    public FileEntry clone() {
        try {
            return (FileEntry) super.clone();
        } catch (CloneNotSupportedException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * The path as set, except that a folder of a path-joining provider (local, media store, SMB,
     * FTP, SFTP) always ends with "/": those providers build a child's path by appending its name
     * to the folder's, while their listings set folder paths without the separator. An empty path
     * (an FTP or SFTP root meaning the home folder) stays empty. Cloud paths and ids are returned
     * unchanged, since Dropbox joins with its own "/" and the others use ids.
     */
    public String getNormalizedPath() {
        if (folder && path != null && !path.isEmpty() && !path.endsWith("/") && joinsPaths()) {
            return path + "/";
        }
        return path;
    }

    private boolean joinsPaths() {
        return protocolType == ProtocolType.ProtocolTypeLocal || protocolType == ProtocolType.ProtocolTypeMediaStore
                || protocolType == ProtocolType.ProtocolTypeSamba || protocolType == ProtocolType.ProtocolTypeFTP
                || protocolType == ProtocolType.ProtocolTypeSFTP;
    }

    public void setPath(String path) { this.path = path; }

    public String getName() { return name; }

    public void setName(String name) { this.name = name; }

    /**
     * The name used to sort by name.
     */
    public String getDecodedName() { return name; }

    public FileEntry getParent() { return parent; }

    public void setParent(FileEntry parent) { this.parent = parent; }

    public String getServerId() { return serverId; }

    public void setServerId(String serverId) { this.serverId = serverId; }

    public ProtocolType getProtocolType() { return protocolType; }

    public void setProtocolType(ProtocolType protocolType) { this.protocolType = protocolType; }

    public boolean isFolder() { return folder; }

    public void setFolder(boolean folder) { this.folder = folder; }

    public long getSize() { return size; }

    public void setSize(long size) { this.size = size; }

    /**
     * Milliseconds since the epoch.
     */
    public long getLastModified() { return lastModified; }

    public void setLastModified(long lastModified) { this.lastModified = lastModified; }

    public boolean isHidden() { return hidden; }

    public void setHidden(boolean hidden) { this.hidden = hidden; }

    public String getHash() { return hash; }

    public void setHash(String hash) { this.hash = hash; }

    public String getOwner() { return owner; }

    public void setOwner(String owner) { this.owner = owner; }

    public String getPermissions() { return permissions; }

    public void setPermissions(String permissions) { this.permissions = permissions; }

    public String getAlternateId() { return alternateId; }

    public void setAlternateId(String alternateId) { this.alternateId = alternateId; }

    public String getThumbnailUrl() { return thumbnailUrl; }

    public void setThumbnailUrl(String thumbnailUrl) { this.thumbnailUrl = thumbnailUrl; }

    public String getThumbnail() { return thumbnail; }

    public void setThumbnail(String thumbnail) { this.thumbnail = thumbnail; }

    public void setPreview(String preview) { this.preview = preview; }

    public void setMimeType(String mimeType) { this.mimeType = mimeType; }

    public MediaStoreInfo getConnection() { return connection; }

    public void setConnection(MediaStoreInfo connection) { this.connection = connection; }

    public DocumentFile getDocumentFile() { return documentFile; }

    public void setDocumentFile(DocumentFile documentFile) { this.documentFile = documentFile; }
}
