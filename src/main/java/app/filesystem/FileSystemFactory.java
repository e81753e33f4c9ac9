/*
 * Maps a FileEntry to a mirror location in the app cache and builds the FileSystem for a
 * ServerConnection. toCachePath clones the entry and marks it local. It places the entry under the
 * cache folder, then the connection uuid, then the entry path with . and .. segments dropped, and
 * creates the needed folders. toThumbnailPath appends a suffix to that location. createProvider
 * picks an implementation by protocol type, falls back to LocalStorageProvider, and then hands it
 * the handler, connection and context.
 */
package app.filesystem;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import app.files.StorageLocations;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;

import app.storage.BoxProvider;
import app.storage.DriveProvider;
import app.storage.DropboxProvider;
import app.storage.FavoriteProvider;
import app.storage.FtpFileSystem;
import app.storage.LocalStorageProvider;
import app.storage.MediaStoreProvider;
import app.storage.OneDriveStorage;
import app.storage.RemoteFileSystem;
import app.storage.SafFileProvider;
import app.storage.ShellFileProvider;
import app.storage.SmbProvider;
import app.storage.WebDavProvider;
import app.storage.WebDavStorage;

public abstract class FileSystemFactory {
    public static FileEntry toCachePath(FileEntry file, ServerConnection pr) {
        FileEntry cachePath = file.clone();
        cachePath.setProtocolType(ProtocolType.ProtocolTypeLocal);
        if (ProtocolType.ProtocolTypeSamba.equals(file.getProtocolType())) {
            int p = 0;
            if (file.getNormalizedPath().startsWith("smb://")) {
                int index = file.getNormalizedPath().indexOf("/", 6);
                p = index;
            } else {
                int index = file.getNormalizedPath().indexOf("/");
                p = index;
            }
            String path = withoutDotSegments(p < 0 ? "" : file.getNormalizedPath().substring(p));
            cachePath.setPath(StorageLocations.getCachePath() + "/" + pr.getUuid() + path);
        } else if (ProtocolType.ProtocolTypeOneDrive.equals(file.getProtocolType())
                || ProtocolType.ProtocolTypeBox.equals(file.getProtocolType())
                || ProtocolType.ProtocolTypeGoogleDrive.equals(file.getProtocolType())) {
            // These protocols get the name appended to the path: path docs with name a.txt gives
            // uuid/docs/a.txt. withoutDotSegments keeps empty segments, so a path starting with /
            // yields a doubled slash.
            cachePath.setPath(StorageLocations.getCachePath() +  "/" + pr.getUuid() + withoutDotSegments("/" + file.getNormalizedPath() + "/" + file.getName()));
        } else if (ProtocolType.ProtocolTypeDropbox.equals(file.getProtocolType())) {
            // This branch and each one after it, the default included, append the normalized path
            // unchanged.
            cachePath.setPath(StorageLocations.getCachePath() +  "/" + pr.getUuid() + withoutDotSegments(file.getNormalizedPath()));
        } else if (ProtocolType.ProtocolTypeExternalStorage.equals(file.getProtocolType())) {
            cachePath.setPath(StorageLocations.getCachePath() +  "/" + pr.getUuid() + withoutDotSegments(file.getNormalizedPath()));
        } else if (ProtocolType.ProtocolTypeWebdav.equals(file.getProtocolType())
                || ProtocolType.ProtocolTypeOwnCloud.equals(file.getProtocolType())) {
            cachePath.setPath(StorageLocations.getCachePath() +  "/" + pr.getUuid() + withoutDotSegments(file.getNormalizedPath()));
        } else if (ProtocolType.ProtocolTypeFTP.equals(file.getProtocolType())
                || ProtocolType.ProtocolTypeSFTP.equals(file.getProtocolType())) {
            cachePath.setPath(StorageLocations.getCachePath() +  "/" + pr.getUuid() + withoutDotSegments(file.getNormalizedPath()));
        } else {
            cachePath.setPath(StorageLocations.getCachePath() +  "/" + pr.getUuid() + withoutDotSegments(file.getNormalizedPath()));
        }
        cachePath.setName(file.getName());
        // A folder gets its own directory created, while a file gets only its parent.
        // getParentFile returns null for a path with no parent, hence the null check.
        File dir = cachePath.isFolder() ? new File(cachePath.getNormalizedPath()) : new File(cachePath.getNormalizedPath()).getParentFile();
        if (dir!=null && !dir.exists()) {
            dir.mkdirs();
        }
        return cachePath;
    }
    /**
     * Splits on / with limit -1, so empty leading, inner and trailing segments survive, drops
     * every . and .. part, and rejoins with /. For example, /a/../b/./c gives /a/b/c. A .. part is
     * discarded, not resolved, so the result never goes above the uuid folder.
     */
    private static String withoutDotSegments(String path) {
        List<String> kept = new ArrayList<>();
        for (String part : path.split("/", -1)) {
            if (!".".equals(part) && !"..".equals(part)) kept.add(part);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < kept.size(); i++) {
            if (i > 0) sb.append('/');
            sb.append(kept.get(i));
        }
        return sb.toString();
    }
    public static FileEntry toThumbnailPath(FileEntry e, ServerConnection pr) {
        FileEntry path = toCachePath(e, pr);
        FileEntry thumbnailPath = path.clone();
        // The suffix goes onto the whole cached file path, so .../a.jpg becomes
        // .../a.jpg_thumb.png, in the folder toCachePath already created.
        thumbnailPath.setPath(thumbnailPath.getNormalizedPath() + "_thumb.png");
        return thumbnailPath;
    }
    public static FileSystem createProvider(Context context, ServerConnection pr) {
        return createProvider(context, pr, null);
    }
    public static FileSystem createProvider(Context context, ServerConnection pr, FileOperation fo) {
        // A null context falls back to the application context held in AppConstants.
        if (context==null) {
            context = AppConstants.appContext;
        }
        FileSystem sys = null;
        if (pr!=null) {
            switch (pr.getProtocolType()) {
                case ProtocolTypeLocal:
                    // Only the local connection whose uuid is Local~Root gets ShellFileProvider;
                    // other local connections get LocalStorageProvider.
                    if (pr.getUuid().equals("Local~Root")) {
                        sys = new ShellFileProvider();
                    } else {
                        sys = new LocalStorageProvider();
                    }
                    break;
                case ProtocolTypeSamba:
                    sys = new SmbProvider(pr);
                    break;
                case ProtocolTypeDropbox:
                    sys = new DropboxProvider();
                    break;
                case ProtocolTypeOneDrive:
                    sys = new OneDriveStorage();
                    break;
                case ProtocolTypeExternalStorage:
                    sys = new SafFileProvider();
                    break;
                case ProtocolTypeWebdav:
                    sys = new WebDavProvider(pr);
                    break;
                case ProtocolTypeFTP:
                    sys = new FtpFileSystem(pr);
                    break;
                case ProtocolTypeSFTP:
                    sys = new RemoteFileSystem(pr);
                    break;
                case ProtocolTypeOwnCloud:
                    sys = new WebDavStorage(pr);
                    break;
                case ProtocolTypeFavorite:
                    sys = new FavoriteProvider();
                    break;
                case ProtocolTypeGoogleDrive:
                    sys = new DriveProvider();
                    break;
                case ProtocolTypeBox:
                    sys = new BoxProvider();
                    break;
                case ProtocolTypeMediaStore:
                    sys = new MediaStoreProvider(pr);
                    break;
            }
        }
        // Reached when pr is null or its protocol has no case above, so this method never returns
        // null.
        if (sys == null) {
            sys = new LocalStorageProvider();
        }
        // Each setter runs only for a non-null value. Providers already built with pr receive it
        // again through setServer.
        if (fo != null) sys.setHandler(fo);
        if (pr!=null) sys.setServer(pr);
        if (context != null) sys.setContext(context);
        return sys;
    }
}
