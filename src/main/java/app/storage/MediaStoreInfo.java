/*
 * Serializable holder of a MediaStore row id and display name, attached to listed entries so the
 * row can be addressed again.
 */
package app.storage;

import java.io.Serializable;

public class MediaStoreInfo implements Serializable {
    private long mediaId;
    private String displayName;
    public MediaStoreInfo(){

    }
    public long getMediaId() {
        return mediaId;
    }
    public void setDisplayName(String displayName) {this.displayName = displayName; }
    public void setMediaId(long mediaId) {
        this.mediaId = mediaId;
    }
}
