/*
 * Static shortcuts that forward a download start or a cancel-all request to the RemoteSyncManager
 * returned by getInstance.
 */
package app.files;

import app.model2.FileEntry;
import app.model2.ServerConnection;

import app.sync.RemoteSyncManager;

public abstract class TransferManager {
    public static void startDownload(ServerConnection connect, FileEntry entry) {
        RemoteSyncManager task = RemoteSyncManager.getInstance();
        task.startDownload(connect, entry);
    }
    public static void cancelAll() {
        RemoteSyncManager task = RemoteSyncManager.getInstance();
        task.cancelAll();
    }
}
