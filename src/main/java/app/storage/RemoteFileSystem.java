/*
 * Exposes a remote file store through the AbstractFileService operations, with each remote call
 * going through a Kit that createKit builds from connection settings parsed once in the
 * constructor (login, password, key path, host, root path and port). Listing runs through getInfo,
 * which filters entries with isSkipped and turns each FileMeta into a FileEntry, and recursive
 * deletion is built on top of that listing. Downloads and uploads go through Kit with throttled
 * progress callbacks that share the lastUpdate field. getFileInfo picks a loader by media type
 * (image metadata, audio artwork or video thumbnail), and these read remote bytes through the
 * RemoteInputStream returned by openInputStream2. showHidden, lastUpdate and kit are plain
 * instance fields shared by every operation on the same instance.
 */
package app.storage;

import com.drew.imaging.jpeg.JpegMetadataReader;
import exif.ExifInteropHandler;
import app.files.AppPreferences;
import app.files.FileTypeResolver;
import app.files.FileUtils2;
import app.files.StorageLocations;
import app.files.TaskRunner;
import app.files.TransferManager;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.AppConstants;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.util.BitmapLoader;
import app.util.FileHelper;
import app.util.MediaTypes;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alrinex.ndklibs.Config;
import com.alrinex.ndklibs.DownloadDataHandler;
import com.alrinex.ndklibs.FileHandle;
import com.alrinex.ndklibs.FileMeta;
import com.alrinex.ndklibs.Kit;
import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.io.FileUtils;


public class RemoteFileSystem extends AbstractFileService {

    /**
     * Holds the Kit most recently built by createKit; each call replaces it, and most methods keep
     * their own local reference instead of reading this field.
     */
    private Kit kit;
    /**
     * Stays 22 unless the SMB_SERVER_PORT option is present, and falls back to 22 when that option
     * does not parse as an integer.
     */
    private int port = 22;
    private boolean showHidden = false;
    /**
     * Time in milliseconds of the last posted progress update; download and upload share it, and
     * each transfer resets it to 0 so its first callback always posts.
     */
    private long lastUpdate = 0;
    /**
     * Both fields hold the same connection object; createKit treats a null serverInfo as "not
     * configured" and returns no Kit.
     */
    private ServerConnection serverInfo;
    private ServerConnection server;
    private String loginName;
    private String password;
    private String keyPath;

    /**
     * Ends with "/" once the constructor finishes parsing; stays null if the constructor returns
     * early.
     */
    private String rootPath;
    private String host;

    public RemoteFileSystem(ServerConnection info) {

        // Runs before the null check, so the base class receives the connection even when it is
        // null.
        super.setServer(info);

        if (info == null) {
            MediaTypes.logMessage("Server Info is null!");
            return;
        }

        this.serverInfo = info;
        this.server = info;

        // Temporary login values take precedence over the stored user name and password, and both
        // end up as "" rather than null when neither is set.
        loginName = (String) info.getOptions().get("SMB_TEMP_LOGIN_NAME_KEY");
        password = (String) this.serverInfo.getOptions().get("SMB_TEMP_LOGIN_PASSWD_KEY");

        if (loginName == null) {
            loginName = (String) this.serverInfo.getOptions().get("SMB_USER_NAME_KEY");
        }

        if (password == null) {
            password = (String) this.serverInfo.getOptions().get("SMB_PASSWORD_KEY");
        }

        if (loginName == null) {
            loginName = "";
        }

        if (password == null) {
            password = "";
        }

        String logonType = (String) this.serverInfo.getOptions().get("SFTP_LOGON_TYPE");
        // Key-based logon is used only for this exact logon type; any other type clears keyPath so
        // createKit passes an empty key path.
        if (logonType != null && logonType.equals("SFTP_LOGON_TYPE_KEY")) {

            String path = (String) this.serverInfo.getOptions().get("SFTP_KEY_PATH");
            // keyPath must hold the raw path before prepareKeyFile runs, because that method reads
            // the field; if conversion yields nothing, this raw path is what Kit receives.
            keyPath = path;

            if (path != null && !path.isEmpty()) {
                String kPath = prepareKeyFile();
                if (kPath != null && !kPath.isEmpty()) {
                    keyPath = kPath;
                }
            }
        } else {
            keyPath = "";
        }

        showHidden = AppPreferences.isShowHiddenFiles();

        // A PATH option takes priority over any path embedded in HOST.
        String newRoot = (String) this.serverInfo.getOptions().get("PATH");
        if (!MediaTypes.isEmpty(newRoot)) {
            rootPath = newRoot;
        }

        host = (String) this.serverInfo.getOptions().get("HOST");
        if (host != null && host.contains("://")) {
            int sep = host.indexOf("://");

            if (host.length() > 3) {
                host = host.substring(sep + 3);
            }
        }

        // A slash after the first character splits host from path, so "srv/data" gives host "srv"
        // and root "/data", later normalised to "/data/"; a leading slash (sep 0) does not split.
        int sep = host == null ? -1 : host.indexOf('/');
        if (sep > 0) {

            String remPart = host.substring(0, sep);
            String remRoot = host.substring(sep);

            if (rootPath == null || rootPath.isEmpty()) {
                rootPath = remRoot;
            }

            host = remPart;
        }

        // Returning here leaves rootPath null and the port at its default, though createKit can
        // still build a Kit because serverInfo is already set.
        if (host == null || host.isEmpty()) {
            MediaTypes.logDebug("Failed to parse host : " + this.serverInfo.getOptions().get("HOST"));
            return;
        }

        if (rootPath == null || rootPath.isEmpty()) {
            rootPath = "/";
        }

        if (!rootPath.endsWith("/")) {
            rootPath += "/";
        }

        String support = (String) this.serverInfo.getOptions().get("SMB_SERVER_PORT");

        if (support != null) {
            try {
                port = Integer.parseInt(support);
            } catch (Exception e) {
                port = 22;
            }
        }
    }

    /**
     * Deletes every cached .opk, .ppk and .pass file in the cache folder, for all connections,
     * since the names are per-connection UUIDs; any failure, including an unlistable folder, is
     * only logged.
     */
    public static void clearKeyFiles() {

        try {

            String cachePath = StorageLocations.getCachePath();

            FilenameFilter filter = new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    return name.endsWith(".opk") || name.endsWith(".ppk") || name.endsWith(".pass");
                }
            };

            File folder = new File(cachePath);

            File[] listOfFiles = folder.listFiles(filter);
            for (File file : listOfFiles) {

                FileHelper.deleteRecursively(file);
            }

        } catch (Exception e) {

            MediaTypes.logException(e);
        }
    }

    /**
     * Depth-first delete: each child is removed before the folder itself, and a failed file delete
     * throws, aborting the rest of the walk and propagating to the caller.
     */
    private void deleteRecursive(FileEntry fileOrDirectory) throws Exception {

        if (isCancelled()) {
            return;
        }

        // Each child file is deleted through this Kit, while the listing below builds its own.
        Kit kit = createKit();

        boolean prevShowHidden = showHidden;
        // Forces hidden entries into the listing so hidden children are removed too; the finally
        // block restores the caller's setting even if listing throws.
        showHidden = true;
        OperationResult result;
        try {
            result = getInfo(fileOrDirectory);
        } finally {
            showHidden = prevShowHidden;
        }

        if (result != null && result.data != null) {
            for (int i = 0; i < ((List) result.data).size(); i++) {

                FileEntry child = (FileEntry) ((List) result.data).get(i);

                if (MediaTypes.isEmpty(child.getName())) {
                    continue;
                }

                if (child.getName().equals(".") || child.getName().equals("..")) {
                    continue;
                }

                // Cancellation stops the walk, but the folder delete at the end is still
                // attempted.
                if (isCancelled()) {
                    break;
                }

                if (child.isFolder()) {
                    deleteRecursive(child);
                } else {
                    if (!kit.deleteFile(child.getNormalizedPath())) {
                        throw new Exception("Failed to delete");
                    }
                }

                try {

                    // Also removes the local cache copy of each child; failures here are logged
                    // and do not stop the walk.
                    FileEntry localPath = FileSystemFactory.toCachePath(child, getStore());
                    File file = new File(localPath.getNormalizedPath());
                    file.delete();

                } catch (Exception e) {
                    MediaTypes.logException(e);
                }

            }
        }

        // The boolean result of the folder delete is ignored.
        kit.deleteFolder(fileOrDirectory.getNormalizedPath());
    }

    private OperationResult loadMetadataStream(final FileEntry file) {

        FileSystemFactory.toThumbnailPath(file, server);

        if (MediaTypes.isJpeg(file.getName())) {

            InputStream stream = null;

            try {
                stream = openInputStream2(file);
                JpegMetadataReader.readMetadata(stream).getFirstDirectoryOfType(ExifInteropHandler.class);
            } catch (Exception e) {
                MediaTypes.logException(e);
            } finally {

                if (stream != null) {
                    try {
                        stream.close();
                    } catch (IOException e) {
                        //
                    }
                }
            }
        }

        // 50 * 1024 * 1024 = 52,428,800 bytes; larger files return null, which getFileInfo turns
        // into a failed result.
        int sizeLimit = 50 * 1024 * 1024;
        if (file.getSize() <= sizeLimit) {

            return super.getFileInfo(file);

        }

        return null;
    }

    /**
     * Builds a new Kit from the parsed fields on every call and stores it in the kit field as well
     * as returning it.
     */
    private Kit createKit() {

        if (serverInfo == null) {
            return null;
        }

        Config config = new Config();
        config.port = port;
        config.protocol = 4;
        config.rootPath = this.rootPath;
        config.username = loginName;
        config.password = password;

        // When both user name and password are empty, the login falls back to "guest".
        if (MediaTypes.isEmpty(config.username) && MediaTypes.isEmpty(config.password)) {
            config.username = "guest";
        }

        config.host = host;

        config.keyPath = keyPath;
        // Trust is enabled only when the TRUSTED_SERVER option equals "true", ignoring case; a
        // missing option means false.
        config.trustServer = "true".equalsIgnoreCase((String) serverInfo.getOptions().get("TRUSTED_SERVER"));

        kit = new Kit(config);
        return kit;
    }

    /**
     * Parses tags from the first bytes of an audio file and caches the embedded artwork, or the
     * default album art when there is none, at the thumbnail path.
     */
    private OperationResult loadAlbumArt(final FileEntry file) {

        FileEntry localPath = FileSystemFactory.toThumbnailPath(file, server);

        byte[] mediaBytes = null;

        InputStream stream = null;
        ByteArrayOutputStream output = null;

        // 512 * 1024 = 524,288 bytes; with the 131,072-byte buffer that is four full reads, and
        // short reads can push the total past the limit by less than one buffer.
        int sizeLimit = 512 * 1024;

        try {
            stream = openInputStream2(file);

            output = new ByteArrayOutputStream();

            byte[] buffer = new byte[131072];

            int bytesRead;
            long readSize = 0;

            // tags are only parsed once sizeLimit bytes have been read
            while (-1 != (bytesRead = stream.read(buffer))) {

                output.write(buffer, 0, bytesRead);
                readSize += bytesRead;

                if (readSize >= sizeLimit) {
                    mediaBytes = output.toByteArray();
                    break;
                }

                // Cancellation returns null mid-read; the finally block still closes both streams.
                if (cancelled) {
                    return null;
                }
            }

            // Files shorter than the limit reach end of stream without hitting the break, so the
            // whole content is taken here.
            if (mediaBytes == null) {
                mediaBytes = output.toByteArray();
            }

        } catch (IOException e) {
            //
        } finally {
            try {
                stream.close();
                output.close();
            } catch (Exception e) {
                //
            }
        }

        // Only an IOException leaves mediaBytes null here, so a failed read yields no result.
        if (mediaBytes == null) {
            return null;
        }

        TagLib fetch = new TagLib();
        TagObject object = fetch.parseTags(mediaBytes, file.getName());

        if (object.artworkData != null) {

            // The raw artwork bytes, not a re-encoded bitmap, are written to the thumbnail path,
            // and only when they decode into a bitmap; artwork that fails to decode falls through
            // to return null.
            Bitmap bitmap = BitmapFactory.decodeByteArray(object.artworkData, 0, object.artworkData.length);

            if (bitmap != null) {
                try {
                    File outputFile = new File(localPath.getNormalizedPath());
                    FileUtils.writeByteArrayToFile(outputFile, object.artworkData);
                } catch (IOException e) {
                    MediaTypes.logException(e);
                }

                return new OperationResult(true, bitmap);
            }

        } else {

            // Audio without artwork still counts as success: the default drawable is saved as PNG
            // to the thumbnail path and returned.
            int drawableId = DrawableIds.defaultAlbumArt;
            Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), drawableId);

            BitmapLoader loader = new BitmapLoader(bitmap);
            loader.saveToPng(localPath.getNormalizedPath());

            return new OperationResult(true, bitmap);
        }

        return null;
    }

    /**
     * Generates a video thumbnail from an HTTP URL for the file, writes it to the local thumbnail
     * path, then re-decodes it at thumbnail size and overwrites it as PNG.
     */
    private OperationResult loadThumbnail(final FileEntry file) {

        Bitmap myImage = null;
        OperationResult result = new OperationResult(false, null);

        try {

            FileEntry localPath = FileSystemFactory.toThumbnailPath(file, server);

            TransferManager.startDownload(server, file);

            OperationResult urlResult = getHttpUrl(file);
            if (urlResult == null || !urlResult.success) {
                return result;
            }

            FileHelper.ensureParentDir(localPath.getNormalizedPath());

            // The returned value is passed as the fourth BitmapLoader argument below.
            int thumbnailSize = ThumbnailGenerator.generate((String) urlResult.data, localPath.getNormalizedPath());

            File file2 = new File(localPath.getNormalizedPath());

            // A missing output file means generation produced nothing, so the initial failed
            // result is returned.
            if (!file2.exists()) {
                return result;
            }

            try {

                int thumbSize = FileUtils2.getThumbnailSize();
                BitmapLoader loader = new BitmapLoader(localPath.getNormalizedPath(), thumbSize, thumbSize, thumbnailSize);
                myImage = loader.decode();

                if (myImage != null) {
                    loader.saveToPng(localPath.getNormalizedPath());
                }

            } catch (OutOfMemoryError e) {
                //
            }

            return new OperationResult((myImage != null), myImage);

        } catch (Exception e) {
            MediaTypes.logException(e);
            return result;
        } finally {
            // Runs on every exit path, including the early returns, and cancels all
            // TransferManager transfers, not only the one started above.
            TransferManager.cancelAll();
        }
    }

    /**
     * Its return value is what the Kit download callback receives: false only when cancelled, true
     * otherwise, even with no listener.
     */
    private boolean onDownloadProgress(final ProgressListener2 listener, final long bytesDone, final long bytesTotal) {

        if (isCancelled()) {
            return false;
        }

        if (listener == null) {
            return true;
        }

        final long curTime = new Date().getTime();

        // Posts at most one update per 500 ms on TaskRunner; with lastUpdate reset to 0, calls at
        // 1000, 1300 and 1600 ms post at 1000 and 1600, and the update at 1300 is dropped, so the
        // final byte count may never reach the listener.
        if (curTime - lastUpdate > 500) {

            lastUpdate = curTime;

            TaskRunner.executeSimple(new TaskRunner.Listener(){
                @Override
                public void onDone(){
                    listener.onProgress(bytesDone, bytesTotal);
                }
            });
        }

        return true;
    }

    /**
     * Same throttle as onDownloadProgress, sharing lastUpdate, used for uploads.
     */
    private boolean onUploadProgress(final ProgressListener2 listener, final long bytesDone, final long bytesTotal) {

        if (isCancelled()) {
            return false;
        }

        if (listener == null) {
            return true;
        }

        final long curTime = new Date().getTime();

        if (curTime - lastUpdate > 500) {

            lastUpdate = curTime;

            TaskRunner.executeSimple(new TaskRunner.Listener(){
                @Override
                public void onDone(){
                    listener.onProgress(bytesDone, bytesTotal);
                }
            });
        }

        return true;
    }

    /**
     * Copies the key at keyPath into the cache as <uuid>.opk and converts it to <uuid>.ppk, using
     * a temporary <uuid>.pass file holding the password; returns the .ppk path on success, the
     * .opk path if conversion fails, and null if the source is missing or anything throws.
     */
    private String prepareKeyFile() {

        try {

            String cachePath = StorageLocations.getCachePath();

            String keyOPKFile = cachePath + "/" + server.getUuid() + ".opk";
            String keyPPKFile = cachePath + "/" + server.getUuid() + ".ppk";

            File file1 = new File(keyPath);
            if (!file1.exists()) {

                return null;
            }

            File file2 = new File(keyOPKFile);
            File file3 = new File(keyPPKFile);

            long time1 = file1.lastModified();
            long time2 = file2.lastModified();

            // reuse the cached copy while the source key is unchanged
            if (file2.exists() && time1 == time2 && file1.length() == file2.length()) {

                if (file3.exists()) {
                    return keyPPKFile;
                }

                BufferedReader br = new BufferedReader(new FileReader(keyOPKFile));
                // An empty cached file gives a null line, which throws here and makes the method
                // return null, so the constructor keeps the raw key path.
                String firstLine = br.readLine();
                br.close();

                // A cached copy already in PuTTY format is used as it is, without conversion.
                if (firstLine.startsWith("PuTTY")) {
                    return keyOPKFile;
                }
            }

            // Removes any stale .ppk first, so the existence check after conversion reflects only
            // this attempt.
            FileHelper.deleteRecursively(file3);

            FileUtils.copyFile(file1, file2);

            String passFile = cachePath + "/" + server.getUuid() + ".pass";
            File file4 = new File(passFile);

            FileHelper.deleteRecursively(file4);

            if (password == null) {
                password = "";
            }

            BufferedWriter br = new BufferedWriter(new FileWriter(passFile));
            br.write(password);
            br.close();

            boolean success = Kit.convertToPPK(keyOPKFile, keyPPKFile, passFile);

            // Conversion counts only when Kit reports success and the .ppk file actually exists;
            // otherwise any partial output is removed and the .opk path is returned.
            if (!success || !file3.exists()) {
                FileHelper.deleteRecursively(file3);

            } else {
                keyOPKFile = keyPPKFile;
            }

            // The password file is removed after conversion whether it succeeded or not.
            FileHelper.deleteRecursively(file4);

            return keyOPKFile;

        } catch (Exception e) {
            MediaTypes.logException(e);
        }

        return null;
    }

    /**
     * Null, empty, "." and ".." entries are skipped whatever showHidden is; the remaining filters
     * apply only when hidden files are not shown.
     */
    private boolean isSkipped(FileMeta entry) {

        if (entry == null) {
            return true;
        }

        String name = entry.name;
        if (name == null) {
            return true;
        }

        if (name.equals("")) {
            return true;
        }

        if (name.equals(".") || name.equals("..")) {
            return true;
        }

        try {

            if (!showHidden) {

                if (entry.isHidden == true) {
                    return true;
                }

                if (name.length() >= 1 && name.charAt(0) == (char) '.') {
                    //skip hidden unix files with a '.' at the start of the file name
                    return true;
                }

                // The recycle-bin name is matched only for directories, and the two system file
                // names only for files, all ignoring case.
                if (entry.isDirectory && name.equalsIgnoreCase("$RECYCLE.BIN")) {
                    return true;
                }

                if (!entry.isDirectory && name.equalsIgnoreCase("Thumbs.db")) {
                    return true;
                }

                if (!entry.isDirectory && name.equalsIgnoreCase("desktop.ini")) {
                    return true;
                }
            }

        } catch (Exception e) {

        }

        return false;
    }

    @Override
    public OperationResult getInfo(FileEntry file) {

        try {

            List newFileList = new ArrayList<>();

            Kit kit = createKit();

            // Shadows the rootPath field with the folder being listed.
            String rootPath = file.getNormalizedPath();

            // Folder paths get a trailing slash so child paths are folder plus name: "/data"
            // becomes "/data/", and child "a.txt" gets path "/data/a.txt".
            if (file.isFolder() && !rootPath.endsWith("/")) {
                rootPath += "/";
            }

            for (FileMeta fileMeta : kit.contentsOfDirectory(rootPath)) {

                // Cancellation clears the flag before returning, so the next operation starts
                // uncancelled, and the result is built with the no-argument constructor rather
                // than the partial list.
                if (isCancelled()) {

                    this.setCancelled(false);
                    return new OperationResult();
                }

                FileEntry child;
                boolean skip = isSkipped(fileMeta);

                if (!skip) {

                    child = new FileEntry();
                    child.setServerId(getStore().getUuid());
                    child.setProtocolType(server.getProtocolType());

                    String name = fileMeta.name;

                    // The path keeps any trailing slash Kit puts on a directory name; only the
                    // display name below is trimmed.
                    child.setPath(rootPath + name);

                    try {

                        if (fileMeta.isDirectory) {
                            child.setFolder(true);

                            if (name.endsWith("/")) {
                                child.setName(name.substring(0, name.length() - 1));
                            } else {
                                child.setName(name);
                            }
                        } else {
                            child.setFolder(false);
                            child.setName(name);
                            child.setSize(fileMeta.fileSize);
                        }

                        child.setParent(file);

                        // Symbolic links get their own path as hash and size 0.
                        if (fileMeta.symLink != null) {
                            child.setHash(child.getNormalizedPath());
                            child.setSize(0);
                        }

                        // The modification time comes in seconds as a floating value and is scaled
                        // to milliseconds: 1.5 becomes 1500.
                        long timeStamp = (long) (fileMeta.modificationTime * 1000d);
                        child.setLastModified(timeStamp);

                        newFileList.add(child);
                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }
                }
            }

            return new OperationResult(newFileList);

        } catch (Exception e) {

            // Messages containing "Access Denied" or "Login Denied" map to code 3. All other
            // errors map to 1002, except the Kit's own ProviderException (11000: host key not trusted).
            if (e instanceof ProviderException) {
                return new OperationResult(false, e);
            }
            if (e.getMessage() == null || (!e.getMessage().contains("Access Denied") && !e.getMessage().contains("Login Denied"))) {
                return new OperationResult(false, new ProviderException(e.getLocalizedMessage(), 1002));
            }

            return new OperationResult(false, new ProviderException(e.getLocalizedMessage(), 3));
        }
    }

    /**
     * Creates a remote entry at parent path plus folderName by uploading an empty local temp file
     * there, with a progress callback that never stops the upload.
     */
    @Override
    public OperationResult createFolder2(FileEntry parent, String folderName) {

        try {

            Kit kit = createKit();

            // folderName is used as the temp file suffix, so the local name ends with it.
            File tempFile = File.createTempFile("Blank", folderName);

            kit.uploadFromLocal(parent.getNormalizedPath() + folderName, tempFile.getPath(), (bytesDone, bytesTotal) -> true);

            try {
                tempFile.delete();
            } catch (Exception e) {
                //
            }

            return new OperationResult();

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    /**
     * Downloads the remote src to the local path of dest, replacing any existing file and creating
     * its parent folders first.
     */
    @Override
    public OperationResult copyFile(FileEntry src, FileEntry dest, final ProgressListener2 listener) {

        try {

            Kit kit = createKit();

            lastUpdate = 0;

            try {

                File skipFile = new File(dest.getNormalizedPath());
                skipFile.delete();

            } catch (Exception e) {
                //
            }

            try {

                // A dest without a parent throws here and is ignored, so the download is attempted
                // without creating folders.
                String containerDir = dest.getParent().getNormalizedPath();

                if (containerDir != null) {
                    File containerFile = new File(containerDir);
                    containerFile.mkdirs();

                }
            } catch (Exception e) {
                //
            }

            kit.downloadToLocal(src.getNormalizedPath(), dest.getNormalizedPath(),
                    (bytesDone, bytesTotal) -> onDownloadProgress(listener, bytesDone, bytesTotal));

            // The remote modification time is copied onto the local file only when the transfer
            // was not cancelled and the time is positive.
            if (!isCancelled()) {

                try {

                    File skipFile = new File(dest.getNormalizedPath());
                    if (skipFile.exists()) {
                        long lastModified = src.getLastModified();
                        if (lastModified > 0) {
                            skipFile.setLastModified(lastModified);
                        }
                    }

                } catch (Exception e) {
                    //
                }
            }

            return new OperationResult();

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    /**
     * Creates a remote folder named newName inside the given entry's path, so "/data/" with "new"
     * creates "/data/new/", and returns a clone of the entry describing that folder.
     */
    @Override
    public OperationResult renameFile(FileEntry file, String newName) {

        FileEntry result = file.clone();

        try {
            // create new
            String path = file.getNormalizedPath() + newName + "/";
            result.setParent(file);
            result.setPath(path);
            result.setName(newName);

            if (!createKit().createFolder(path)) {
                throw new Exception(FileTypeResolver.getLabel(StringIds.createFolderFailed));
            }

        } catch (Exception e) {
            // Failure returns the prepared entry together with error code 1020 and the localised
            // create-folder label.
            return new OperationResult(false, result,
                    new ProviderException(FileTypeResolver.getLabel(StringIds.createFolderFailed), 1020));
        }

        return new OperationResult(true, result);
    }

    /**
     * Builds a URL to the local HTTP server for the file name and returns it; nothing on the
     * remote side is touched.
     */
    @Override
    public OperationResult deleteFile(FileEntry file) {

        try {

            String ipAddress = FileUtils2.getLocalIpAddress(AppConstants.mainActivity);
            StringBuffer sb = new StringBuffer();

            sb.append("http://").append(ipAddress).append(":").append(FileUtils2.getServerPort());
            sb.append("/");

            // The name is URL-encoded, so "a b.mp3" becomes "a%20b.mp3".
            sb.append(Uri.encode(file.getName()));

            return new OperationResult(true, sb.toString());

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }
    }

    @Override
    public OperationResult getRoot() {

        FileEntry root = new FileEntry();

        // A connection without a name yields a placeholder folder named "Bad Connection" rather
        // than a failure.
        if (server.getName() == null) {
            root.setName("Bad Connection");
            root.setPath("BadConnection");
            root.setFolder(true);

            return new OperationResult(root);
        }

        root.setName(server.getName());
        root.setPath(rootPath);
        root.setFolder(true);
        root.setProtocolType(server.getProtocolType());

        if (getStore() != null) {
            root.setServerId(getStore().getUuid());
        }

        return new OperationResult(root);
    }

    /**
     * Renames the given entry within its parent folder to the new name; folders get a trailing
     * slash, so "/data/old/" with parent "/data/" and name "new" becomes "/data/new/".
     */
    @Override
    public OperationResult createFile(FileEntry directory, String name) {

        try {

            Kit kit = createKit();

            String newPath = directory.getParent().getNormalizedPath() + name;

            if (directory.isFolder()) {
                newPath += "/";
            }

            if (kit.renamePath(directory.getNormalizedPath(), newPath)) {
                return new OperationResult(true);
            }

        } catch (Exception e) {

            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }

        // A rename that Kit rejects without throwing also ends here as a plain failure.
        return new OperationResult(false);
    }

    /**
     * Deletes each listed entry: folders through deleteRecursive, files through Kit, and in both
     * cases their local cache copies.
     */
    @Override
    public OperationResult getInfoList(List fileList) {

        try {

            Kit kit = createKit();

            for (FileEntry file : (List<FileEntry>) fileList) {

                // Stopping on cancellation still returns success for the entries already handled.
                if (isCancelled()) {
                    break;
                }

                if (file.getNormalizedPath() == null || file.getNormalizedPath().equals("")) {
                    continue;
                }

                if (file.isFolder()) {
                    // A failed delete inside the folder walk throws out of this loop, so later
                    // entries are not processed and the whole call reports failure.
                    deleteRecursive(file);

                    try {

                        FileEntry localPath = FileSystemFactory.toCachePath(file, getStore());
                        File output = new File(localPath.getNormalizedPath());
                        output.delete();

                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }

                } else {
                    // The result of a single file delete is not checked.
                    kit.deleteFile(file.getNormalizedPath());

                    try {

                        FileEntry localPath = FileSystemFactory.toCachePath(file, getStore());
                        File output = new File(localPath.getNormalizedPath());
                        output.delete();

                    } catch (Exception e) {
                        MediaTypes.logException(e);
                    }
                }
            }

            return new OperationResult(true);

        } catch (Exception e) {

            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }
    }

    /**
     * Moves each entry into the target folder by renaming it to target path plus its name, with a
     * trailing slash for folders.
     */
    @Override
    public OperationResult listChildren(List children, FileEntry target) {

        try {

            Kit kit = createKit();

            for (FileEntry child : (List<FileEntry>) children) {

                String oldPath = child.getNormalizedPath();
                String name = child.getName();
                String newPath = target.getNormalizedPath() + name;

                if (child.isFolder()) {
                    newPath += "/";
                }

                // Stops at the first failed move and returns failure, leaving moves already done
                // in place.
                if (!kit.renamePath(oldPath, newPath)) {
                    return new OperationResult(false);
                }
            }

            return new OperationResult(true);

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }
    }

    @Override
    public void setShowHidden(boolean showHidden) {

        this.showHidden = showHidden;
    }

    /**
     * Picks the loader by file name in this order: image, then audio, then video; other types, or
     * a loader returning null, give a plain failed result.
     */
    @Override
    public OperationResult getFileInfo(FileEntry file) {

        OperationResult fileInfo = null;

        if (MediaTypes.isImage(file.getName()) == true) {

            fileInfo = loadMetadataStream(file);

        } else if (MediaTypes.isAudio(file.getName()) == true) {

            fileInfo = loadAlbumArt(file);

        } else if (MediaTypes.isVideo(file.getName()) == true) {

            fileInfo = loadThumbnail(file);
        }

        if (fileInfo == null) {
            return new OperationResult(false);
        }

        return fileInfo;
    }

    /**
     * Uploads the local file at src into the remote folder dest under the same name and returns an
     * entry for the new remote file.
     */
    @Override
    public OperationResult moveFileWithListener(FileEntry src, FileEntry dest, final ProgressListener2 listener) {

        try {

            Kit kit = createKit();

            lastUpdate = 0;

            kit.uploadFromLocal(dest.getNormalizedPath() + src.getName(), src.getNormalizedPath(),
                    (bytesDone, bytesTotal) -> onUploadProgress(listener, bytesDone, bytesTotal));

            // Cloned from dest so the new entry keeps dest's other fields, then given the file's
            // name, path and parent and marked as not a folder.
            FileEntry dstFile = dest.clone();
            dstFile.setName(src.getName());
            dstFile.setPath(dest.getNormalizedPath() + src.getName());
            dstFile.setParent(dest);
            dstFile.setFolder(false);

            return new OperationResult(true, dstFile);

        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, new ProviderException(e.getLocalizedMessage(), 1002));
        }
    }

    @Override
    public InputStream openInputStream2(final FileEntry file) {

        // Reads a remote file through a Kit handle while tracking its own byte position; each read
        // asks Kit for data starting at that position.
        class RemoteInputStream extends InputStream {

            private FileHandle handle = null;
            private Kit kit = null;
            private long position = 0;

            private RemoteInputStream(String src) {

                // The remote file is opened eagerly when the stream is built; a null handle makes
                // every read return -1 and close do nothing.
                kit = createKit();
                handle = kit.openFile(src);

                if (handle == null) {
                    MediaTypes.logDebug("Failed to open removete file: " + src);

                }

                // Fills in the entry's size from the handle when it was unknown, so callers such
                // as the size limit in loadMetadataStream see a real value.
                if (file.getSize() <= 0 && handle != null && handle.file_size > 0) {
                    file.setSize(handle.file_size);
                }
            }

            @Override
            public int read() {

                byte[] buffer = new byte[1];

                int readSize = read(buffer, 0, 1);
                // Any result other than exactly one byte is reported as -1.
                if (readSize == 1) {
                    // Masking maps the byte into 0..255, so a byte of 0xFF returns 255 instead of
                    // being taken for end of stream.
                    return buffer[0] & 0xFF;
                }

                return -1;
            }

            @Override
            public int read(final byte[] buf, final int offset, final int len) {

                if (handle == null) {
                    return -1;
                }

                // Argument checks follow the InputStream contract, and reading at or past the file
                // size returns -1.
                if (buf == null) {
                    throw new NullPointerException();

                } else if (offset < 0 || len < 0 || len > buf.length - offset) {
                    throw new IndexOutOfBoundsException();

                } else if (len == 0) {
                    return 0;
                } else if (position >= handle.file_size) {
                    return -1;
                }

                // Copies the chunks Kit delivers into the caller's buffer and tells Kit when to
                // stop delivering.
                class ChunkHandler implements DownloadDataHandler {

                    private int count = 0;
                    private byte[] buffer;
                    private int offset;
                    private int limit;

                    private ChunkHandler(byte[] buffer, int offset, int limit) {

                        this.buffer = buffer;
                        this.offset = offset;
                        this.limit = limit;
                    }

                    @Override
                    public boolean handler(ByteBuffer chunk, long bytesDone, long bytesTotal) {

                        if (chunk == null) {
                            return false;
                        }

                        if (isCancelled()) {
                            return false;
                        }

                        int chunkSize = chunk.remaining();
                        // Clips the last chunk to the requested length: with len 100, count 80 and
                        // a 50-byte chunk, only 20 bytes are copied and count reaches 100.
                        if (count + chunkSize > limit) {
                            chunkSize = limit - count;
                        }

                        chunk.get(buffer, offset, chunkSize);

                        count += chunkSize;
                        offset += chunkSize;

                        // Returning false once len bytes are copied, or once the buffer end is
                        // reached, tells Kit to stop delivering chunks.
                        if (count >= limit) {
                            return false;
                        }

                        return offset < buffer.length;
                    }
                }

                try {

                    ChunkHandler handler = new ChunkHandler(buf, offset, len);

                    kit.readData(handle, position, len, handler);

                    // The position advances only by bytes actually copied; a call that copies
                    // nothing returns 0 rather than -1.
                    if (handler.count > 0) {
                        position += handler.count;
                    }

                    return handler.count;

                } catch (Exception e) {
                    // Any Kit error is logged and reported as end of stream.
                    MediaTypes.logDebug(e.getMessage());
                }

                return -1;
            }

            @Override
            public int read(final byte[] buf) {
                return read(buf, 0, buf.length);
            }

            @Override
            public int available() {
                // Remaining bytes from the handle's size, narrowed to int.
                return (int) (handle.file_size - position);
            }

            @Override
            public void close() {

                if (handle == null) {
                    return;
                }

                // The handle is closed but not cleared, so a later read still uses it.
                kit.closeFile(handle);
            }

            @Override
            public long skip(long n) {

                // Moves the position by n without bounds checks; a position at or past the file
                // size makes the next read return -1.
                position += n;

                return n;
            }
        }

        return new RemoteInputStream(file.getNormalizedPath());
    }
}
