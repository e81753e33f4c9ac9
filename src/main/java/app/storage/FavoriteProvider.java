/*
 * Shows the user's favorites as one virtual folder at the fixed path in rootPath. Listing that
 * folder reads the favorites from FavoritesDao and drops any whose server no longer exists in
 * ServerStore, both from the result and from storage. getInfoList removes entries from the
 * favorites only. The remaining file operations, such as copy, rename and create, return null
 * instead of a result.
 */
package app.storage;

import java.util.ArrayList;
import java.util.List;

import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.storage2.FavoritesDao;
import app.storage2.ServerStore;
import app.util.MediaTypes;

/**
 * Presents the favorites as a file service
 * 
 * 
 */
public class FavoriteProvider extends AbstractFileService {

    /**
     * getRoot gives the root entry this path, and getInfo answers only for an entry with exactly
     * this path, trailing slash included.
     */
    private final String rootPath = "FavoriteRoot/";

    @Override
    public OperationResult getInfo(FileEntry root) {
        // Any other path, or a null favorites list, gives null instead of an OperationResult.
        if(root.getNormalizedPath() != null && root.getNormalizedPath().equals(rootPath)) {
            List<FileEntry> favorites = FavoritesDao.getFavorites();
            List<FileEntry> files = new ArrayList<FileEntry>();
            if(favorites != null) {
                // Reconcile favorites with server
                for (FileEntry entry : favorites) {
                    ServerConnection server = ServerStore.getServer(entry
                            .getServerId());
                    // An entry whose server was deleted is removed from storage while the loop
                    // walks the list it already fetched, so it is also left out of this listing.
                    if (server == null) {
                        MediaTypes.logDebug("Delete out of date metadata: " + entry);
                        //server is removed.  Remove the metadata from favorites
                        FavoritesDao.removeFavorite(entry);
                    } else {
                        files.add(entry);
                    }
                }
                return new OperationResult(true, files);
            }
        }
        return null;
    }

    @Override
    public OperationResult listChildren(List<FileEntry> files, FileEntry item) {
        return null;
    }

    @Override
    public OperationResult getRoot() {
        FileEntry rootEntry = new FileEntry();
        rootEntry.setProtocolType(ProtocolType.ProtocolTypeFavorite);
        rootEntry.setPath(rootPath);
        rootEntry.setName(getContext().getResources().getString(
                StringIds.favorites));
        rootEntry.setFolder(true);
        rootEntry.setServerId(store.getUuid());
        return new OperationResult(true, rootEntry);
    }

    @Override
    public OperationResult deleteFile(FileEntry data) {
        return null;
    }

    @Override
    public OperationResult copyFile(FileEntry from, FileEntry to, ProgressListener2 listener) {
        return null;
    }

    @Override
    public OperationResult renameFile(FileEntry parent, String name) {
        return null;
    }

    @Override
    public OperationResult getInfoList(List<FileEntry> files) {
        // Each entry is removed from the favorites; the files on their servers are not touched
        // here.
        for(FileEntry file : files) {
            FavoritesDao.removeFavorite(file);
        }
        return new OperationResult(true);
    }

    @Override
    public OperationResult createFile(FileEntry file, String name) {
        return null;
    }

    @Override
    public OperationResult createFolder2(FileEntry in, String folderName) {
        return null;
    }

    @Override
    public OperationResult moveFileWithListener(FileEntry file, FileEntry targetDir, ProgressListener2 listener) {
        return null;
    }
}
