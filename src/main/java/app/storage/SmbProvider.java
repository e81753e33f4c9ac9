/*
 * Presents a remote SMB share through the AbstractFileService operations by turning FileEntry
 * paths and stored connection options into calls on a native Kit. The constructor reads the
 * options once into a shared Config (credentials with an optional domain split, host and port) and
 * sets the hidden-file and admin-share flags. Methods that talk to the server build a fresh Kit
 * from that Config. Listings filter raw FileMeta records through shouldSkip and convert them with
 * toFileEntry. Transfers report progress through ProgressListener2 and check the inherited cancel
 * flag. Thumbnails are built per media type from data read through SmbInputStream, which turns
 * positional readData callbacks into a normal InputStream.
 */
package app.storage;

import app.files.FileTypeResolver;
import app.files.FileUtils2;
import app.files.TransferManager;
import app.files.AppPreferences;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.util.BitmapLoader;
import app.util.FileHelper;
import app.util.MediaTypes;
import com.drew.imaging.jpeg.JpegMetadataReader;
import exif.ExifInteropHandler;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.DownloadDataHandler;
import com.alrinex.ndklibs.FileHandle;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.ProgressHandler;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;

public class SmbProvider extends AbstractFileService {

    /**
     * Filled by readConfig during construction and passed to every Kit, including the one each
     * SmbInputStream opens; it is null only until the constructor finishes.
     */
    private Config config = null;
    /**
     * Starts from the app preference in readConfig and can be changed later through setShowHidden;
     * shouldSkip reads it on each listing.
     */
    private boolean showHidden = false;
    /**
     * Set to true only when the SMB_SHOW_ADMIN_SHARES option is exactly the string "true"; any
     * other value or a missing key turns admin shares off.
     */
    private boolean showAdminShares = false;

    public SmbProvider(ServerConnection connection) {
        // The server must be set before readConfig runs, because readConfig reads every option
        // through getStore().
        super.setServer(connection);
        readConfig();
    }

    // ----- Error handling -----

    private ProviderException makeError(Exception ex, String fallback) {
        // The message comes from the exception first, then the fallback, then the generic error
        // label. An exception whose message is an empty string keeps that empty message, because
        // only null triggers the fallback.
        String message = (ex == null) ? null : ex.getMessage();
        if (message == null) {
            message = fallback;
            if (message == null || message.equals("")) {
                message = FileTypeResolver.getLabel(StringIds.genericError);
            }
        }

        // A leading bracketed token is taken as an error code, e.g. "[0xC0000022] denied" yields
        // "0xC0000022". A message with no closing bracket leaves the code empty.
        String errorCode = "";
        if (message.startsWith("[")) {
            int end = message.indexOf(']');
            if (end > 0) {
                errorCode = message.substring(1, end);
            }
        }

        boolean accessDenied = false;
        // The comparison ignores case, and any of these three codes replaces the message with the
        // access-denied label.
        if (errorCode.equalsIgnoreCase("0xC00000BB")
                || errorCode.equalsIgnoreCase("0xC000006D")
                || errorCode.equalsIgnoreCase("0xC0000022")) {
            accessDenied = true;
            message = FileTypeResolver.getLabel(StringIds.accessDeniedError);
        }

        // ProviderException carries 3 when access was denied and 0 otherwise, so callers can tell
        // the two cases apart without parsing the text.
        int resultCode = accessDenied ? 3 : 0;
        return new ProviderException(message, resultCode);
    }

    /**
     * Deletes depth first: it lists the folder with getInfo, recurses into subfolders, deletes
     * files, removes each child's local cache copy, and finally deletes the folder itself.
     * Cancellation is checked on entry and before each child. A break out of the loop still
     * reaches the deleteFolder call below.
     */
    private void deleteRecursive(FileEntry folder) throws Exception {
        if (isCancelled()) return;
        Kit kit = new Kit(config);

        OperationResult result = getInfo(folder);
        if (result != null && result.data != null) {
            for (int i = 0; i < ((List) result.data).size(); i++) {
                FileEntry entry = (FileEntry) ((List) result.data).get(i);
                // Empty, "." and ".." names are skipped here too, so recursion can never loop back
                // onto the same folder or its parent.
                if (MediaTypes.isEmpty(entry.getName()) ||
                    entry.getName().equals(".") ||
                    entry.getName().equals("..")) {
                    continue;
                }
                if (isCancelled()) break;

                if (entry.isFolder()) {
                    deleteRecursive(entry);
                } else {
                    kit.deleteFile(entry.getNormalizedPath());
                }

                // Remove the local cache file
                try {
                    // A failure to remove a cache copy is logged and does not stop the remote
                    // deletion of the other entries.
                    FileEntry cachePath = FileSystemFactory.toCachePath(entry, getStore());
                    new File(cachePath.getNormalizedPath()).delete();
                } catch (Exception ex) {
                    MediaTypes.logException(ex);
                }
            }
        }
        // Runs only after the loop, so by then the folder's children have already been removed.
        kit.deleteFolder(folder.getNormalizedPath());
    }

    // ----- Thumbnail loading -----

    private OperationResult loadPicture(FileEntry srcEntry) {
        FileSystemFactory.toThumbnailPath(srcEntry, store);

        if (MediaTypes.isJpeg(srcEntry.getName())) {
            InputStream stream = null;
            try {
                stream = openInputStream2(srcEntry);
                JpegMetadataReader.readMetadata(stream).getFirstDirectoryOfType(ExifInteropHandler.class);
            } catch (Exception ex) {
                MediaTypes.logException(ex);
            } finally {
                try {
                    if (stream != null) stream.close();
                } catch (IOException e) { /* ignore */ }
            }
        }

        // Files up to 50 MiB (52,428,800 bytes) are handed to the inherited getFileInfo. Larger
        // ones return null, which getFileInfo turns into a failed result.
        long fileSize = srcEntry.getSize();
        if (fileSize <= 50 * 1024 * 1024) {
            return super.getFileInfo(srcEntry);
        }

        return null;
    }

    /**
     * Reads at most about the first 512 KiB of the remote file, parses its tags, and uses embedded
     * artwork as the thumbnail. If there is no artwork, the bundled audio image is used instead.
     * Either image is written to the thumbnail path.
     */
    private OperationResult loadAudioThumbnail(FileEntry srcEntry) {
        FileEntry thumbPath = FileSystemFactory.toThumbnailPath(srcEntry, store);

        byte[] audioData = null;
        byte[] buffer = new byte[128 * 1024];
        InputStream is = null;
        ByteArrayOutputStream baos = null;

        try {
            is = openInputStream2(srcEntry);
            baos = new ByteArrayOutputStream();
            int read = 0;
            long totalRead = 0;
            long maxRead = 512 * 1024;

            // Reading stops once the running total reaches 512 KiB. Because a read may return less
            // than the 128 KiB buffer, the total can pass the limit by up to one buffer; four full
            // reads reach exactly 524,288 bytes and stop.
            while ((read = is.read(buffer)) != -1) {
                baos.write(buffer, 0, read);
                totalRead += read;
                if (totalRead >= maxRead) {
                    audioData = baos.toByteArray();
                    break;
                }
                if (cancelled) break;
            }
            // A file shorter than the limit is used whole, but only if the loop ended without
            // cancellation and read at least one byte. Otherwise audioData stays null and the
            // method returns null.
            if (audioData == null && !cancelled && totalRead > 0) {
                audioData = baos.toByteArray();
            }
        } catch (IOException ex) {
            // audio read error
        } finally {
            try {
                if (is != null) is.close();
                if (baos != null) baos.close();
            } catch (IOException ex) { /* ignore */ }
        }

        OperationResult result = null;
        if (audioData != null) {
            TagObject tags = new TagLib().parseTags(audioData, srcEntry.getName());
            Bitmap bmp = null;

            // Artwork is used only if it decodes to a Bitmap. The original artwork bytes, not a
            // re-encoding, are written to the thumbnail file. Artwork that fails to decode leaves
            // the result null.
            if (tags.artworkData != null) {
                bmp = BitmapFactory.decodeByteArray(tags.artworkData, 0, tags.artworkData.length);
                if (bmp != null) {
                    try {
                        FileUtils.writeByteArrayToFile(
                                new File(thumbPath.getNormalizedPath()), tags.artworkData);
                    } catch (IOException ex) {
                        MediaTypes.logException(ex);
                    }
                    result = new OperationResult(true, bmp);
                }
            } else {
                // With no artwork, the bundled audio drawable is decoded with the inherited
                // context, saved as PNG at the thumbnail path and returned.
                bmp = BitmapFactory.decodeResource(context.getResources(), DrawableIds.audioThumbnail);
                BitmapLoader loader = new BitmapLoader(bmp);
                loader.saveToPng(thumbPath.getNormalizedPath());
                result = new OperationResult(true, bmp);
            }
        }
        return result;
    }

    /**
     * Gets an HTTP URL for the remote file and passes it to ThumbnailGenerator, which writes an
     * image to the thumbnail path and returns a rotation. That image is then decoded at thumbnail
     * size with the rotation and saved back as PNG. Every path that does not produce a bitmap
     * returns the initial failed result.
     */
    private OperationResult loadVideoThumbnail(FileEntry srcEntry) {
        Bitmap ret = null;
        OperationResult result = new OperationResult(false, null);
        FileEntry thumbPath = null;

        try {
            thumbPath = FileSystemFactory.toThumbnailPath(srcEntry, store);
            TransferManager.startDownload(store, srcEntry);

            OperationResult urlResult = getHttpUrl(srcEntry);
            if (urlResult == null || !urlResult.success) {
                return result;
            }

            String url = (String) urlResult.data;
            FileHelper.ensureParentDir(thumbPath.getNormalizedPath());
            int rotation = ThumbnailGenerator.generate(url, thumbPath.getNormalizedPath());

            File thumbFile = new File(thumbPath.getNormalizedPath());
            // If the generator produced no file, the method gives up before trying to decode
            // anything.
            if (!thumbFile.exists()) {
                return result;
            }

            try {
                // The file is decoded into a square of the configured thumbnail size and then
                // overwritten in place as PNG. An OutOfMemoryError leaves ret null, so the result
                // reports failure.
                int size = FileUtils2.getThumbnailSize();
                BitmapLoader loader = new BitmapLoader(
                        thumbPath.getNormalizedPath(), size, size, rotation);
                ret = loader.decode();
                if (ret != null) {
                    loader.saveToPng(thumbPath.getNormalizedPath());
                }
            } catch (OutOfMemoryError er) {
                // out of memory
            }

            result = new OperationResult(ret != null, ret);
        } catch (Exception he) {
            MediaTypes.logException(he);
        } finally {
            // Runs on every exit, including the early returns above, so the download started
            // before getHttpUrl is always followed by cancelAll.
            TransferManager.cancelAll();
        }

        return result;
    }

    // ----- Helpers -----

    private boolean reportProgress(ProgressListener2 listener, long current, long total) {
        // Returns false once the operation is cancelled, and the copyFile download callback
        // returns that value. Otherwise it forwards the byte counts to the listener, if there is
        // one, and returns true.
        if (isCancelled()) {
            return false;
        }
        if (listener != null) {
            listener.onProgress(current, total);
        }
        return true;
    }

    /**
     * The path is the parent path plus the raw name, so a folder keeps any trailing slash in its
     * path while its display name loses it; "docs/" under "/share/" gives path "/share/docs/" and
     * name "docs". Size is set only for files.
     */
    private FileEntry toFileEntry(FileMeta meta, String parentPath) {
        FileEntry fileEntry = new FileEntry();
        fileEntry.setServerId(getStore().getUuid());
        fileEntry.setProtocolType(ProtocolType.ProtocolTypeSamba);

        String name = meta.name;
        fileEntry.setPath(parentPath + name);

        try {
            if (meta.isDirectory) {
                fileEntry.setFolder(true);
                if (name.endsWith("/")) {
                    name = name.substring(0, name.length() - 1);
                }
                fileEntry.setName(name);
            } else {
                fileEntry.setFolder(false);
                fileEntry.setName(name);
                fileEntry.setSize(meta.fileSize);
            }
            // modificationTime is multiplied by 1000 and truncated, e.g. 12.3456 becomes 12345.
            // moveFileWithListener divides local times by 1000 when sending them back.
            fileEntry.setLastModified((long) (meta.modificationTime * 1000));
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
        return fileEntry;
    }

    private void readConfig() {
        // Temporary login values take priority over the stored user name and password. Either
        // value falls back to the stored key and finally to an empty string, so Config never
        // receives null credentials.
        String username = (String) getStore().getOptions().get("SMB_TEMP_LOGIN_NAME_KEY");
        String password = (String) getStore().getOptions().get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (username == null)
            username = (String) getStore().getOptions().get("SMB_USER_NAME_KEY");
        if (password == null)
            password = (String) getStore().getOptions().get("SMB_PASSWORD_KEY");

        if (username == null) username = "";
        if (password == null) password = "";

        config = new Config();
        config.username = username;
        config.password = password;

        if (!MediaTypes.isEmpty(username)) {
            int pos = config.username.lastIndexOf('\\');
            if (pos > 0) {
                config.domain = username.substring(0, pos);
                config.username = username.substring(pos + 1);
            } else {
                pos = config.username.lastIndexOf('/');
                if (pos > 0) {
                    config.domain = username.substring(0, pos);
                    config.username = username.substring(pos + 1);
                }
            }
        }

        String adminSharesStr = (String) getStore().getOptions().get("SMB_SHOW_ADMIN_SHARES");
        if (adminSharesStr != null && adminSharesStr.equals("true")) {
            showAdminShares = true;
        } else {
            showAdminShares = false;
        }

        showHidden = AppPreferences.isShowHiddenFiles();
        String host = (String) getStore().getOptions().get("HOST");
        // Without a HOST option, the method returns here, and the host and port in config stay as
        // Config sets them.
        if (host == null) return;

        if (host.contains("://")) {
            int index = host.indexOf("://");
            config.host = host.substring(index + 3);
        } else {
            config.host = host;
        }

        config.host = extractHost(config.host);
        String portStr = (String) getStore().getOptions().get("SMB_SERVER_PORT");
        // A missing port or "445" gives 445, another number is parsed, and text that is not a
        // number sets the port to 0.
        if (portStr != null && !portStr.equals("445")) {
            try {
                Integer port = Integer.valueOf(portStr);
                config.port = port.intValue();
            } catch (Exception ex) {
                config.port = 0;
            }
        } else {
            config.port = 445;
        }
    }

    /**
     * Backslashes become slashes, any scheme is dropped, and everything from the first slash on is
     * removed; "server\share" gives "server". A null host gives an empty string.
     */
    private String extractHost(String host) {
        if (host == null) return "";
        String remote = host.replaceAll("\\\\", "/");
        int proto = remote.indexOf("://");
        if (proto >= 0) {
            remote = remote.substring(proto + 3);
        }
        int hostIndex = remote.indexOf("/");
        if (hostIndex < 0) {
            return remote;
        }
        remote = remote.substring(0, hostIndex);
        return remote;
    }

    private String extractPath(String path) {
        String remote = path.replaceAll("\\\\", "/");
        int proto = remote.indexOf("://");
        if (proto >= 0) {
            remote = remote.substring(proto + 3);
        }
        int hostIndex = remote.indexOf("/");
        if (hostIndex < 0) {
            return "/";
        }
        remote = remote.substring(hostIndex);
        return remote;
    }

    /**
     * The order of the checks decides the outcome. Null, empty and dot names and "IPC$" are always
     * skipped. Any other name ending in "$" depends only on showAdminShares, so the type and
     * hidden checks never apply to it.
     */
    private boolean shouldSkip(FileMeta meta) {
        if (meta == null) return true;

        String name = meta.name;
        if (name == null || name.equals("") || name.equals(".") ||
            name.equals("..") || name.equals("IPC$")) {
            return true;
        }
        if (name.endsWith("$")) {
            return !showAdminShares;
        }

        long type = meta.type;
        // Entries whose type field is 1 or 3 are skipped whatever the hidden setting.
        if (type == 1 || type == 3) return true;

        try {
            // Hidden filtering happens only when showHidden is false. The hidden flag is honoured
            // for every server OS. On Windows, the recycle folder, Thumbs.db and desktop.ini are
            // also dropped; on other systems, any name starting with a dot is dropped. If these
            // checks throw, the entry is kept.
            if (!showHidden) {
                if (meta.isHidden) return true;
                if (getStore().getServerOsType() == ServerConnection.OsType.Windows) {
                    if (meta.isDirectory && name.equalsIgnoreCase("$RECYCLE.BIN")) {
                        return true;
                    } else if (!meta.isDirectory && name.equalsIgnoreCase("Thumbs.db")) {
                        return true;
                    } else if (!meta.isDirectory && name.equalsIgnoreCase("desktop.ini")) {
                        return true;
                    }
                } else {
                    if (name.length() >= 1 && name.charAt(0) == '.') {
                        return true;
                    }
                }
            }
        } catch (Exception ex) {
            // keep the entry
        }
        return false;
    }

    // ----- Provider interface -----

    @Override
    public OperationResult getInfo(FileEntry folder) {
        ArrayList<FileEntry> list = new ArrayList<FileEntry>();
        try {
            Kit kit = new Kit(config);
            String path = folder.getNormalizedPath();
            // A trailing slash is added so that toFileEntry can build each child's path by simply
            // appending its name.
            if (folder.isFolder() && !path.endsWith("/")) {
                path += "/";
            }
            for (FileMeta entry : kit.contentsOfDirectory(path)) {
                // On cancellation, the flag is cleared so later calls are not affected, and the
                // entries gathered so far are discarded in favour of a new OperationResult().
                if (isCancelled()) {
                    setCancelled(false);
                    return new OperationResult();
                }
                if (shouldSkip(entry)) continue;
                FileEntry newEntry = toFileEntry(entry, path);
                newEntry.setParent(folder);
                list.add(newEntry);
            }
            return new OperationResult(list);
        } catch (Exception ex) {
            MediaTypes.logException(ex);
            // Any listing failure, including one thrown by shouldSkip or toFileEntry outside their
            // own catch blocks, is reported through makeError with the list-folder label as
            // fallback.
            return new OperationResult(false,
                    makeError(ex, FileTypeResolver.getLabel(StringIds.listFolderError)));
        }
    }

    /**
     * Calls uploadFile with an empty local source, a zero argument and a progress handler that
     * always returns true. The target is the given folder's path plus the name with trailing dots
     * trimmed. A false return or an exception becomes a create-error result.
     */
    @Override
    public OperationResult createFolder2(FileEntry newFolder, String name) {
        try {
            Kit kit = new Kit(config);
            boolean success = kit.uploadFile("", newFolder.getNormalizedPath()
                    + MediaTypes.trimTrailingDots(name), 0, new ProgressHandler() {
                @Override
                public boolean handler(long current, long total) {
                    return true;
                }
            });
            if (!success) {
                return new OperationResult(false, null,
                        makeError(null, FileTypeResolver.getLabel(StringIds.createError)));
            }
        } catch (Exception ex) {
            return new OperationResult(false, null,
                    makeError(ex, FileTypeResolver.getLabel(StringIds.createError)));
        }
        return new OperationResult();
    }

    /**
     * Downloads a remote file to the local destination path and rejects folders at once. After a
     * failure or an exception, the local destination is deleted. When the download finished
     * without cancellation, the local file's time is set to the remote time, provided that time is
     * positive.
     */
    @Override
    public OperationResult copyFile(FileEntry srcPath, FileEntry destPath, ProgressListener2 listener) {
        try {
            if (srcPath.isFolder()) return new OperationResult(false);
            Kit kit = new Kit(config);
            boolean result = kit.downloadToLocal(srcPath.getNormalizedPath(),
                    destPath.getNormalizedPath(),
                    (curr, total) -> reportProgress(listener, curr, total));
            if (!result) {
                new File(destPath.getNormalizedPath()).delete();
                return new OperationResult(false,
                        makeError(null, FileTypeResolver.getLabel(StringIds.downloadError)));
            }
            if (!isCancelled()) {
                try {
                    long lastModified = srcPath.getLastModified();
                    File localFile = new File(destPath.getNormalizedPath());
                    if (localFile.exists() && lastModified > 0) {
                        localFile.setLastModified(lastModified);
                    }
                } catch (Exception ex) { /* ignore timestamp errors */ }
            }
        } catch (Exception ex) {
            new File(destPath.getNormalizedPath()).delete();
            return new OperationResult(false,
                    makeError(ex, FileTypeResolver.getLabel(StringIds.downloadError)));
        }
        return new OperationResult();
    }

    /**
     * Creates a subfolder, named by the given name with trailing dots trimmed, inside fileEntry.
     * It returns a clone whose parent is fileEntry and whose path ends in a slash. On failure, the
     * clone is still returned with a create-error description.
     */
    @Override
    public OperationResult renameFile(FileEntry fileEntry, String name) {
        FileEntry newFile = fileEntry.clone();
        try {
            String path = fileEntry.getNormalizedPath() + MediaTypes.trimTrailingDots(name) + "/";
            newFile.setParent(fileEntry);
            newFile.setPath(path);
            newFile.setName(MediaTypes.trimTrailingDots(name));
            Kit kit = new Kit(config);
            kit.createFolder(path);
        } catch (Exception ex) {
            return new OperationResult(false, newFile,
                    makeError(ex, FileTypeResolver.getLabel(StringIds.createError)));
        }
        return new OperationResult(true, newFile);
    }

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    /**
     * Does not contact the remote server. It builds an HTTP URL from the device's local IP
     * address, the app's server port and the entry name, encoded so that a name like "a b.mp3"
     * ends in "/a%20b.mp3".
     */
    @Override
    public OperationResult deleteFile(FileEntry fileEntry) {
        try {
            String host = FileUtils2.getLocalIpAddress(getContext());
            StringBuffer sb = new StringBuffer();
            sb.append("http://").append(host).append(":").append(FileUtils2.getServerPort())
                    .append("/").append(Uri.encode(fileEntry.getName()));
            return new OperationResult(true, sb.toString());
        } catch (Exception ex) {
            MediaTypes.logException(ex);
            return new OperationResult(false, ex);
        }
    }

    @Override
    public OperationResult getRoot() {
        FileEntry entry = new FileEntry();
        if (store.getName() == null) {
            entry.setName("Bad Connection");
            entry.setPath("BadConnection");
            entry.setFolder(true);
            return new OperationResult(entry);
        }
        entry.setName(store.getName());
        Map<String, String> options = getStore().getOptions();
        String host = options.get("HOST");
        String path = options.get("PATH");
        if (!MediaTypes.isEmpty(path)) {
            if (path.startsWith("/")) {
                path = path.substring(1);
            }
            if (host.endsWith("/")) {
                host += path;
            } else {
                host += "/" + path;
            }
        }
        entry.setPath(extractPath(host));
        entry.setFolder(true);
        entry.setProtocolType(ProtocolType.ProtocolTypeSamba);
        if (getStore() != null) {
            entry.setServerId(getStore().getUuid());
        }
        return new OperationResult(entry);
    }

    /**
     * Renames the entry in place within its parent, trimming trailing dots from the new name.
     * Folders get a trailing slash so their paths match the form listings produce. The entry must
     * have a parent.
     */
    @Override
    public OperationResult createFile(FileEntry fileEntry, String newName) {
        try {
            Kit kit = new Kit(config);
            String newPath = fileEntry.getParent().getNormalizedPath()
                    + MediaTypes.trimTrailingDots(newName);
            if (fileEntry.isFolder()) {
                newPath += "/";
            }
            kit.renamePath(fileEntry.getNormalizedPath(), newPath);
        } catch (Exception ex) {
            MediaTypes.logException(ex);
            return new OperationResult(false, ex);
        }
        return new OperationResult(true);
    }

    /**
     * Deletes every listed entry: folders through deleteRecursive and files directly, followed by
     * each entry's local cache copy. Entries with empty paths are skipped. Cancellation ends the
     * loop but still returns success, while the first exception stops the loop and returns
     * failure.
     */
    @Override
    public OperationResult getInfoList(List fileList) {
        try {
            Kit kit = new Kit(config);
            for (FileEntry fileEntry : (List<FileEntry>) fileList) {
                if (isCancelled()) break;
                if (fileEntry.getNormalizedPath() == null || fileEntry.getNormalizedPath().equals("")) {
                    continue;
                }
                if (fileEntry.isFolder()) {
                    deleteRecursive(fileEntry);
                    // remove the local cache file
                    try {
                        FileEntry cachePath = FileSystemFactory.toCachePath(fileEntry, getStore());
                        new File(cachePath.getNormalizedPath()).delete();
                    } catch (Exception ex) {
                        MediaTypes.logException(ex);
                    }
                } else {
                    kit.deleteFile(fileEntry.getNormalizedPath());
                    try {
                        FileEntry cachePath = FileSystemFactory.toCachePath(fileEntry, getStore());
                        new File(cachePath.getNormalizedPath()).delete();
                    } catch (Exception ex) {
                        MediaTypes.logException(ex);
                    }
                }
            }
        } catch (Exception ex) {
            MediaTypes.logException(ex);
            return new OperationResult(false, ex);
        }
        return new OperationResult(true);
    }

    /**
     * Moves each entry into destFolder under its own name with trailing dots trimmed, adding a
     * slash for folders. A failure stops the loop, and entries already moved stay at their new
     * location.
     */
    @Override
    public OperationResult listChildren(List fileList, FileEntry destFolder) {
        try {
            Kit kit = new Kit(config);
            for (FileEntry entry : (List<FileEntry>) fileList) {
                String oldPath = entry.getNormalizedPath();
                String name = entry.getName();
                String newPath = destFolder.getNormalizedPath()
                        + MediaTypes.trimTrailingDots(name);
                if (entry.isFolder()) {
                    newPath += "/";
                }
                kit.renamePath(oldPath, newPath);
            }
        } catch (Exception ex) {
            return new OperationResult(false, ex);
        }
        return new OperationResult(true);
    }

    @Override
    public void setShowHidden(boolean showHidden) {
        // Only later listings see the change, because shouldSkip reads this flag each time an
        // entry is checked.
        this.showHidden = showHidden;
    }

    /**
     * The media type is chosen from the file name, checking image, then audio, then video. Any
     * other type, or a null from a loader, becomes a plain failed result, so callers never get
     * null.
     */
    @Override
    public OperationResult getFileInfo(FileEntry fileEntry) {
        OperationResult result = null;

        if (MediaTypes.isImage(fileEntry.getName())) {
            result = loadPicture(fileEntry);
        } else if (MediaTypes.isAudio(fileEntry.getName())) {
            result = loadAudioThumbnail(fileEntry);
        } else if (MediaTypes.isVideo(fileEntry.getName())) {
            result = loadVideoThumbnail(fileEntry);
        }

        return result == null ? new OperationResult(false) : result;
    }

    /**
     * Uploads the local file srcFile into destPath under the last part of its path. Progress is
     * reported, the local modification time is copied to the remote file, and an entry describing
     * the uploaded file is returned.
     */
    @Override
    public OperationResult moveFileWithListener(FileEntry srcFile, FileEntry destPath,
            ProgressListener2 listener) {
        try {
            Kit kit = new Kit(config);
            String destination = destPath.getNormalizedPath()
                    + FilenameUtils.getName(srcFile.getNormalizedPath());
            File localFile = new File(srcFile.getNormalizedPath());
            long fileSize = localFile.length();
            boolean largeFile = isLargeFile(fileSize);

            // The flag is cleared before uploading, so a cancellation left over from an earlier
            // operation does not abort this one.
            setCancelled(false);
            boolean result;
            try {
                result = kit.uploadFile(srcFile.getNormalizedPath(), destination, 0,
                        new ProgressHandler() {
                            private double lastPercent = 0;
                            private long lastProgressBytes = 0;

                            @Override
                            public boolean handler(long curr, long total) {
                                if (SmbProvider.this.isCancelled()) return false;
                                if (listener != null && total > 0) {
                                    // Large files report progress after each 4 MiB (4,194,304
                                    // bytes) or on the final byte. Smaller files report at each
                                    // whole-percent step. The long division truncates before
                                    // widening, so curr 1,500 of total 10,000 gives exactly 15.0.
                                    if (largeFile) {
                                        if (curr - lastProgressBytes >= 4 * 1024 * 1024 || curr == fileSize) {
                                            lastProgressBytes = curr;
                                            listener.onProgress(curr, total);
                                        }
                                    } else {
                                        double percent = 100 * curr / total;
                                        if (percent - lastPercent >= 1.0) {
                                            lastPercent = percent;
                                            listener.onProgress(curr, total);
                                        }
                                    }
                                }
                                return true;
                            }
                        });
            } catch (Exception ex) {
                // An exception from the upload also sets the cancel flag, which later operations
                // see until something clears it.
                setCancelled(true);
                return new OperationResult(false,
                        makeError(ex, FileTypeResolver.getLabel(StringIds.uploadError)));
            }
            if (!result) {
                return new OperationResult(false,
                        makeError(null, FileTypeResolver.getLabel(StringIds.uploadError)));
            }
            if (isCancelled()) {
                return new OperationResult(false);
            }
            try {
                // Local times are in milliseconds and are divided by 1000 here. The same value is
                // passed for both timestamp arguments.
                kit.updateTimestamp(destination, localFile.lastModified() / 1000, localFile.lastModified() / 1000);
            } catch (Exception ex) { /* ignore timestamp errors */ }

            FileEntry newFile = destPath.clone();
            newFile.setName(srcFile.getName());
            newFile.setPath(destPath.getNormalizedPath() + srcFile.getName());
            newFile.setParent(destPath);
            newFile.setFolder(false);
            return new OperationResult(true, newFile);
        } catch (Exception ex) {
            return new OperationResult(false,
                    makeError(ex, FileTypeResolver.getLabel(StringIds.uploadError)));
        }
    }

    @Override
    public InputStream openInputStream2(FileEntry fileEntry) {
        // Each call opens a new remote handle, and the caller must close the stream to release it.
        return new SmbInputStream(fileEntry.getNormalizedPath());
    }

    private class SmbInputStream extends InputStream {
        private FileHandle handle = null;
        private Kit kit = null;
        private long position = 0;

        /**
         * Opens the remote file at once. A failure is only logged, and it leaves handle null so
         * that every read returns -1.
         */
        private SmbInputStream(String filePath) {
            kit = new Kit(config);
            handle = kit.openFile(filePath);
            if (handle == null) {
                MediaTypes.logDebug("Failed to open removete file: " + filePath);
            }
        }

        @Override
        public int read() {
            byte[] b = new byte[1];
            int n = read(b, 0, 1);
            // Masking returns the byte as 0 to 255, so a data byte of 0xFF is not mistaken for the
            // -1 end marker.
            return n == 1 ? b[0] & 0xFF : -1;
        }

        @Override
        public int read(byte[] buff) {
            return read(buff, 0, buff.length);
        }

        @Override
        public int read(byte[] buff, int offset, int length) {
            if (handle == null) return -1;

            if (buff == null) {
                throw new NullPointerException();
            }
            if (offset < 0 || length < 0 || length > buff.length - offset) {
                throw new IndexOutOfBoundsException();
            }
            if (length == 0) return 0;
            // End of file is detected from the tracked position against the size reported when the
            // file was opened, without a server call.
            if (position >= handle.file_size) return -1;

            // Copies the received chunks into the caller's buffer until it is full
            class ChunkHandler implements DownloadDataHandler {
                private int copied = 0;
                private byte[] buff;
                private int offset;
                private int length;

                private ChunkHandler(byte[] b, int off, int len) {
                    buff = b;
                    offset = off;
                    length = len;
                }

                @Override
                public boolean handler(ByteBuffer data, long currLength, long totalLength) {
                    if (data == null) return false;
                    if (SmbProvider.this.isCancelled()) return false;

                    // Each chunk is clamped to the space left in the request. For example, with
                    // length 100, 80 bytes already copied and a 64-byte chunk, only 20 are taken
                    // and the handler then returns false to stop the transfer.
                    int readLen = data.remaining();
                    if (copied + readLen > length) {
                        readLen = length - copied;
                    }
                    data.get(buff, offset, readLen);
                    copied += readLen;
                    offset += readLen;
                    if (copied >= length) {
                        return false;
                    }
                    if (offset >= buff.length) return false;
                    return true;
                }
            }

            int readBytes = 0;
            try {
                ChunkHandler chunkHandler = new ChunkHandler(buff, offset, length);
                // Requests up to length bytes starting at the current position, and the handler
                // copies them straight into the caller's buffer.
                kit.readData(handle, position, length, chunkHandler);
                // The offset advances by the bytes actually copied, so a short read resumes
                // exactly where it stopped. If readData throws, -1 is returned and the offset is
                // unchanged.
                if (chunkHandler.copied > 0) {
                    position += chunkHandler.copied;
                }
                readBytes = chunkHandler.copied;
            } catch (Exception ex) {
                MediaTypes.logDebug(ex.getMessage());
                return -1;
            }
            return readBytes;
        }

        @Override
        public int available() {
            // Reports the bytes left between the position and the size known when the file was
            // opened, narrowed to int.
            return (int) (handle.file_size - position);
        }

        @Override
        public long skip(long n) {
            // Only moves the position forward, with no server call, and reports all n bytes as
            // skipped. Skipping past the end makes the next read return -1.
            position += n;
            return n;
        }

        @Override
        public void close() {
            // A stream whose open failed has nothing to release, so close does nothing in that
            // case.
            if (handle == null) return;
            kit.closeFile(handle);
        }
    }
}
