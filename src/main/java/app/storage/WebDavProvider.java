/*
 * Maps the app's file-service calls onto WebDAV client requests: listing a folder, downloading to
 * a local file, uploading a local file with progress, creating, moving and deleting, and building
 * thumbnails for images, audio and video. The constructor picks the client mode from the URL
 * scheme, logs in, and keeps the scheme-host-port prefix that the other methods join to encoded
 * paths. Transfers check the inherited cancelled flag after each chunk and report progress in
 * whole-percent steps. Failures mostly come back as an unsuccessful OperationResult that holds the
 * exception; openInputStream2 throws instead.
 */
package app.storage;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

import okhttp3.internal.Util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLPeerUnverifiedException;

import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.FileTypeResolver;
import app.files.TransferManager;

import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;

import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.model2.StringIds;

import app.network.WebDavClient;
import app.network.WebDavFileEntry;

import app.util.BitmapLoader;
import app.util.FileHelper;
import app.util.MediaTypes;

import app.http.HttpStatusException;
import app.http.WebDavClientImpl;

import com.drew.imaging.jpeg.JpegMetadataReader;

import exif.ExifInteropHandler;

import org.apache.commons.io.FileUtils;

/**
 * Provider that lists, transfers and edits files on a server reached through WebDavClient. Every
 * remote URL is baseUrl plus the entry's normalized path, encoded with "/" kept so the folder
 * separators survive.
 */
public class WebDavProvider extends AbstractFileService {
    /**
     * Created and logged in by the constructor; every remote call below goes through it.
     */
    private WebDavClient webDavClient;
    /**
     * Holds only the scheme, host and port of SERVER_URL. The root entry's path is that URL's own
     * path (see getRoot), so appending entry paths to this keeps any server path prefix.
     */
    private String baseUrl;
    /**
     * When false, getInfo drops entries whose names start with a dot. It starts from app
     * preferences and is changed by setShowHidden.
     */
    private boolean showHidden;
    /**
     * True only when TRUSTED_SERVER is "true" in any letter case. It reaches the client only for
     * https, and it decides how getInfo reports TLS errors.
     */
    private boolean trustedServer = false;


    public WebDavProvider(ServerConnection store) {
        this.setServer(store);
        this.showHidden = AppPreferences.isShowHiddenFiles();
        Map option = store.getOptions();
        // SERVER_URL must be present: a null value fails with a NullPointerException inside
        // getServerAddress.
        String serverUrl = (String) option.get("SERVER_URL");
        this.baseUrl = this.getServerAddress(serverUrl);
        
        String stringTrusted = (String) option.get("TRUSTED_SERVER");
        if (null != stringTrusted)
            this.trustedServer = stringTrusted.equalsIgnoreCase("true");

        WebDavClient client;
        // Plain http always gets both client flags false, whatever TRUSTED_SERVER says.
        if (serverUrl.startsWith("https://")) {
            client = new WebDavClientImpl(true, trustedServer);
        } else {
            client = new WebDavClientImpl(false, false);
        }

        // A non-empty temporary login value takes precedence over the stored one. The name and the
        // password are each chosen on their own.
        String loginName = (String) option.get("SMB_TEMP_LOGIN_NAME_KEY");
        if (MediaTypes.isEmpty(loginName))
            loginName = (String) option.get("SMB_USER_NAME_KEY");
        String loginPass = (String) option.get("SMB_TEMP_LOGIN_PASSWD_KEY");
        if (MediaTypes.isEmpty(loginPass))
            loginPass = (String) option.get("SMB_PASSWORD_KEY");

        client.login(loginName, loginPass);
        this.webDavClient = client;
    }

    @Override
    public OperationResult getRoot() {
        FileEntry root = new FileEntry();
        root.setName(this.store.getName());

        // Only characters outside this set, such as spaces, are escaped, so URI.create accepts the
        // string while scheme, host, query and brackets stay intact. getPath then returns the
        // decoded path part of the URL.
        String uri = Uri.encode((String) this.getStore().getOptions().get("SERVER_URL"), "[]:/&#?=@");
        URI uri2 = URI.create(uri);
        root.setPath(uri2.getPath());
        root.setFolder(true);
        root.setServerId(this.getStore().getUuid());
        root.setProtocolType(this.store.getProtocolType());
        return new OperationResult(root);
    }

    @Override
    // encode url.
    public OperationResult getInfo(FileEntry parent) {
        List dataList = new ArrayList();
        String normalPath = parent.getNormalizedPath();
        // Each path segment is percent-encoded and "/" is kept, so "/a b/c" becomes "/a%20b/c"
        // after baseUrl.
        String serverAddress = this.baseUrl + Uri.encode(normalPath, "/");
        OperationResult resultVar = null;

        List<WebDavFileEntry> list = null;
        try {
            list = this.webDavClient.list(serverAddress);
        } catch (HttpStatusException e) {
            // A 401 becomes a ProviderException with the localized label and code 3; any other
            // status error is returned as it is.
            if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
                resultVar = new OperationResult(false, new ProviderException(FileTypeResolver.getLabel(StringIds.unauthorized), 3));
                return resultVar;
            }

            resultVar = new OperationResult(false, e);
            return resultVar;
        } catch (SSLHandshakeException e) {
            if (this.trustedServer) {
                resultVar = new OperationResult(false, e);
            } else {
                resultVar = new OperationResult(false, new ProviderException(e.getMessage(), 0x2AF8));
            }
            return resultVar;
        } catch (SSLPeerUnverifiedException e) {
            if (this.trustedServer) {
                resultVar = new OperationResult(false, e);
            } else {
                resultVar = new OperationResult(false, new ProviderException(e.getMessage(), 0x2AF8));
            }
            return resultVar;
        } catch (IOException e) {
            MediaTypes.logException(e);
            resultVar = new OperationResult(false, e);
            return resultVar;
        }

        Iterator fileIterator = list.iterator();

        // The inner loop skips entries that endsWithPath matches against the listed folder's path.
        // The outer loop skips dot-named entries unless showHidden is set. Each entry that passes
        // both becomes a child FileEntry.
        while (true) {
            String normalPath1;
            WebDavFileEntry entry;
            do {
                do {
                    // This is the only exit from the loop; an empty listing gives a successful
                    // empty list.
                    if (!fileIterator.hasNext()) {
                        resultVar = new OperationResult(dataList);
                        return resultVar;
                    }

                    entry = (WebDavFileEntry) fileIterator.next();
                } while (this.endsWithPath(parent.getNormalizedPath(), entry.getPath()));

                normalPath1 = entry.getName();
            } while (normalPath1.startsWith(".") && !this.showHidden);

            FileEntry fileEntryVar = new FileEntry();
            fileEntryVar.setName(entry.getName());
            fileEntryVar.setPath(entry.getPath());
            // Only files get a size. Folders, and entries with no modification date, keep
            // FileEntry's defaults for those fields.
            if (entry.isFolder()) {
                fileEntryVar.setFolder(true);
            } else {
                fileEntryVar.setFolder(false);
                fileEntryVar.setSize(entry.getSize());
            }

            if (entry.getLastModifiedDate() != null) {
                fileEntryVar.setLastModified((entry).getLastModifiedDate().getTime());
            }

            fileEntryVar.setProtocolType(this.store.getProtocolType());
            fileEntryVar.setServerId(this.getStore().getUuid());
            fileEntryVar.setParent(parent);
            dataList.add(fileEntryVar);
        }
    }

    @Override
    public OperationResult copyFile(FileEntry srcFile, FileEntry destFile, ProgressListener2 listener){
        // Only single files are downloaded; a folder source fails without sending any request.
        if (srcFile.isFolder()) {
            return new OperationResult(false);
        }
        // The read buffer is 2 MiB (2,097,152 bytes), but a single read may return fewer bytes.
        int bufferSize = 2 * 1024 * 1024;
        String serverFile = this.baseUrl + Uri.encode(srcFile.getNormalizedPath(), "/");

        // The destination is a local path. Any existing file there is removed first so that
        // createNewFile can succeed.
        File destResult = new File(destFile.getNormalizedPath());
        if (destResult.exists()) destResult.delete();

        // The expected total comes from the listed size, not from the stream; when it is 0 or
        // less, no progress is reported.
        long fileSize = srcFile.getSize();
        InputStream is = null;
        OutputStream os = null;
        try {
            if (destResult.createNewFile()) {
                is = this.webDavClient.get(serverFile);
                byte[] buffer = new byte[bufferSize];
                os = new FileOutputStream(destResult);
                int len1;

                long totalRead = 0;
                double lastPercent = 0.0;
                while ((-1 != (len1 = is.read(buffer)))) {
                    os.write(buffer, 0, len1);
                    totalRead += len1;
                    // The check runs after the chunk has been written, and the finally block then
                    // deletes the partial file.
                    if (cancelled) break;

                    // Progress callback: 1% trigger
                    if (listener != null && fileSize > 0) {
                        // 100L * totalRead / fileSize is long division, so percents are whole
                        // numbers: 2,097,152 of 10,000,000 bytes gives 20. The callback fires when
                        // the value rises at least 1 above the last reported one.
                        double currentPercent = 100L * totalRead / fileSize;
                        if (currentPercent - lastPercent >= 1.0) {
                            listener.onProgress(totalRead, fileSize);
                            lastPercent = currentPercent;
                        }
                    }
                }
            }

        } catch (IOException ex) {
            // A read or write failure removes the partial file; the finally block still closes
            // both streams, and close errors are ignored.
            if (destResult.exists())
                destResult.delete();

            return new OperationResult(false, ex);
        } finally {
            try {
                if (is != null) {
                    is.close();
                }

                if (os != null) {
                    os.close();
                }
            } catch (IOException exClose) {
            }

            if (cancelled && destResult.exists())
                destResult.delete();

        }

        // The local copy takes the source's modification time. Any failure here is ignored and
        // does not change the result.
        try {
            if (destResult.exists() && !cancelled)
                destResult.setLastModified(srcFile.getLastModified());

        } catch (Exception ignored) {
        }

        return new OperationResult(true);
    }

    @Override
    public OperationResult moveFileWithListener(FileEntry srcFile, FileEntry targetFolder, ProgressListener2 listener) {
        // Folder copy not supported.
        if (srcFile.isFolder()) {
            return new OperationResult(false);
        }

        // Build destination URL
        String url = new StringBuilder()
            .append(baseUrl)
            .append(Uri.encode(targetFolder.getNormalizedPath(), "/"))
            .append(targetFolder.getNormalizedPath().endsWith("/") ? "" : "/")
            .append(Uri.encode(srcFile.getName(), "/"))
            .toString();

        // srcFile is read as a local file. The URL is the target folder, plus "/" only when
        // missing, plus the encoded name, so "/up" and "a b.txt" give baseUrl + "/up/a%20b.txt".
        // The length is read once here.
        final File file = new File(srcFile.getNormalizedPath());
        final long length = file.length();

        // The body streams the file from disk on demand instead of loading it whole. Its
        // contentType is null, so the body adds no Content-Type.
        RequestBody requestBody = new RequestBody() {
            @Override
            public MediaType contentType() {
                return null;
            }

            @Override
            public long contentLength() {
                return length;
            }

            @Override
            public void writeTo(BufferedSink sink) throws IOException {
                Source okSource = null;
                try {
                    okSource = Okio.source(file);

                    long read;
                    long totalWritten = 0;
                    double lastPercent = 0.0;
                    int BUFFER_SIZE = 2 * 1024 * 1024;
                    // Each pass moves up to 2 MiB from the file into the sink's buffer and flushes
                    // it, which keeps memory bounded and ties progress to bytes handed on.
                    while ((read = okSource.read(sink.buffer(), BUFFER_SIZE)) != -1) {
                        totalWritten += read;
                        sink.flush();
                        if (cancelled) break;

                        // 1% progress callback
                        if (listener != null) {
                            // Uses the same whole-percent rule as copyFile: 100L * totalWritten /
                            // length, reported each time it grows by 1 or more.
                            double currentPercent = 100L * totalWritten / length;
                            if (currentPercent - lastPercent >= 1.0) {
                                listener.onProgress(totalWritten, length);
                                lastPercent = currentPercent;
                            }
                        }
                    }
                } finally {
                    Util.closeQuietly(okSource);
                }
            }
        };

        // Upload and handle OperationResult
        OperationResult result;
        try {
            // On success the result holds a clone of the target folder, renamed and re-pathed to
            // the uploaded file and marked as a file. An IOException returns failure with no
            // entry.
            webDavClient.upload(url, requestBody);
            FileEntry newFile = targetFolder.clone();
            newFile.setName(srcFile.getName());
            newFile.setPath(targetFolder.getNormalizedPath() + (targetFolder.getNormalizedPath().endsWith("/") ? "" : "/") + srcFile.getName());
            newFile.setParent(targetFolder);
            newFile.setFolder(false);
            result = new OperationResult(true, newFile);
        } catch (IOException e) {
            result = new OperationResult(false, e);
        }
        return result;
    }

    @Override
    public OperationResult createFolder2(FileEntry parentFile, String folderName) {
        // Writes a zero-byte body to the parent path plus the encoded name, adding "/" only when
        // the parent lacks one. The success result carries no entry.
        StringBuilder buf = new StringBuilder();

        buf.append(this.baseUrl);
        buf.append(Uri.encode(parentFile.getNormalizedPath(), "/"));
        if (parentFile.getNormalizedPath().endsWith("/")) {
            buf.append(Uri.encode(folderName, "/"));
        } else {
            buf.append("/");
            buf.append(Uri.encode(folderName, "/"));
        }

        String url = (String) buf.toString();

        try {
            this.webDavClient.put(url, new byte[0]);
        } catch (IOException e) {
            return new OperationResult(false, e);
        }

        OperationResult resultVar = new OperationResult(true);
        return resultVar;
    }

    @Override
    public OperationResult renameFile(FileEntry parentFile, String folderName) {
        // Builds parent/name/ with a trailing slash and asks the client to mkdir there, creating
        // folderName inside parentFile.
        StringBuilder buf = new StringBuilder();

        buf.append(this.baseUrl);
        buf.append(Uri.encode(parentFile.getNormalizedPath(), "/"));
        if (!parentFile.getNormalizedPath().endsWith("/")) {
            buf.append("/");
        }

        String url = buf.append(Uri.encode(folderName, "/")).append("/").toString();

        FileEntry newFolder = parentFile.clone();
        // The parent path is joined directly to the name plus "/", so "/a/" and "b" give "/a/b/".
        // The entry is returned on failure too, next to the exception.
        String newPath = parentFile.getNormalizedPath() + folderName + "/";
        newFolder.setParent(parentFile);
        newFolder.setPath(newPath);
        newFolder.setName(folderName);

        try {
            this.webDavClient.mkdir(url);
        } catch (IOException e) {
            MediaTypes.logException(e);
            return new OperationResult(false, newFolder, e);
        }

        return new OperationResult(true, newFolder);
    }

    @Override
    public OperationResult createFile(FileEntry srcFile, String destFolder) {
        // Moves srcFile to a sibling named destFolder inside its own parent, so srcFile must have
        // a parent.
        String fileUrl = this.baseUrl + Uri.encode(srcFile.getNormalizedPath(), "/");

        StringBuilder buf1 = new StringBuilder();

        buf1.append(this.baseUrl);

        String destPath = srcFile.getParent().getNormalizedPath();
        // With an empty parent path, this "/" is all of the folder part, because the encode step
        // below is skipped, giving baseUrl + "/" + name.
        if (!destPath.startsWith("/")) {
            buf1.append("/");
        }

        if (!MediaTypes.isEmpty(destPath)) {
            // encode folder name part
            buf1.append(Uri.encode(destPath, "/"));
            if (!destPath.endsWith("/")) {
                buf1.append("/");
            }
        }

        // For example, parent "/docs" and new name "x y" give baseUrl + "/docs/x%20y".
        buf1.append(Uri.encode(destFolder, "/"));

        // A folder's new URL ends in "/".
        if (srcFile.isFolder()) {
            buf1.append("/");
        }

        String destUrl = buf1.toString();

        // rename: move to the new name
        try {
            this.webDavClient.move(fileUrl, destUrl);
        } catch (IOException e) {
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }

        return new OperationResult(true);
    }

    @Override
    public OperationResult deleteFile(FileEntry file) {
        try {
            // No remote request is made. The result data is an http URL built from FileUtils2's
            // local IP and server port, ending in the name encoded with no characters kept. Any
            // exception is logged and becomes a failure.
            String localIp = FileUtils2.getLocalIpAddress(this.context);
            StringBuffer url = new StringBuffer()
                    .append("http://").append(localIp).append(":").append(FileUtils2.getServerPort())
                    .append("/").append(Uri.encode(file.getName()));

            String newUrl = url.toString();
            return new OperationResult(true, newUrl);
        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }
    }

    @Override
    public OperationResult getFileInfo(FileEntry file) {
        OperationResult resultVar = null;

        String fullName = file.getName();

        // The choice uses only the file name, checked in order: image, audio, video. Other names,
        // or a null result from a helper, give a failure.
        if (MediaTypes.isImage(fullName)) {
            resultVar = this.getImageThumbnail(file);
        } else if (MediaTypes.isAudio(fullName)) {
            resultVar = this.extractAudioArtwork(file);
        } else if (MediaTypes.isVideo(fullName)) {
            resultVar = this.generateVideoThumbnail(file);
        }

        if (null == resultVar) {
            resultVar = new OperationResult(false);
        }

        return resultVar;
    }

    @Override
    public OperationResult getInfoList(List fileList) {
        FileEntry fileEntry;
        try {
            // The loop's update clause sends the delete after the body has taken the next entry,
            // so entries are deleted in list order. The first IOException stops the loop and
            // earlier deletions stay done. An empty list succeeds.
            for (Iterator entry = fileList.iterator(); entry.hasNext(); this.webDavClient.delete(baseUrl + Uri.encode(fileEntry.getNormalizedPath(), "/"))) {
                fileEntry = (FileEntry) entry.next();
            }
        } catch (IOException e) {
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }

        return new OperationResult(true);
    }

    @Override
    public OperationResult listChildren(List srcList, FileEntry targetDir) {

        Iterator fileIterator = srcList.iterator();

        // Moves each source into targetDir under its own name, one request per entry. The first
        // failure returns at once and leaves earlier moves in place.
        while (fileIterator.hasNext()) {
            FileEntry srcFile = (FileEntry) fileIterator.next();
            String fileUrl = this.baseUrl + Uri.encode(srcFile.getNormalizedPath(), "/");

            StringBuilder buf1 = new StringBuilder();
            buf1.append(this.baseUrl);

            // Follows the same URL rules as createFile: a leading "/" when missing, the folder
            // part with its own trailing "/", and a trailing "/" for folders.
            if (!targetDir.getNormalizedPath().startsWith("/"))
                buf1.append("/");

            if (!MediaTypes.isEmpty(targetDir.getNormalizedPath())) {
                // encode folder name part
                buf1.append(Uri.encode(targetDir.getNormalizedPath(), "/"));
                if (!targetDir.getNormalizedPath().endsWith("/")) {
                    buf1.append("/");
                }
            }

            buf1.append(Uri.encode(srcFile.getName(), "/"));

            if (srcFile.isFolder()) {
                buf1.append("/");
            }

            String destUrl = buf1.toString();

            // move into targetDir
            try {
                this.webDavClient.move(fileUrl, destUrl);
            } catch (IOException e) {
                MediaTypes.logException(e);
                return new OperationResult(false, e);
            }

        }

        return new OperationResult(true);
    }

    @Override
    public InputStream openInputStream2(FileEntry file) throws IOException {
        String url = this.baseUrl + Uri.encode(file.getNormalizedPath(), "/");

        // The caller owns the returned stream and must close it.
        InputStream input = this.webDavClient.get(url);
        return input;
    }

    @Override
    public void setShowHidden(boolean showHidden) {
        // Takes effect on the next getInfo call.
        this.showHidden = showHidden;
    }

    /**
     * Adds a trailing "/" to both paths, then tests whether the second is a suffix of the first.
     * For "/a/b/" against "/a/b", both become "/a/b/", so the result is true.
     */
    private boolean endsWithPath(String srcPath, String path) {
        //  /storage/emulated/0/test/
        //  /storage/emulated/0/test
        String src1 = srcPath.endsWith("/") ? srcPath : srcPath + "/";
        String dst1 = path.endsWith("/") ? path : path + "/";

        return (src1.endsWith(dst1)) ? true : false;
    }

    private String getServerAddress(String path) {
        /*
         *  http://192.168.1.211:88/path/dd
         *  -->   http://192.168.1.211:88
         */
        String address = null;
        if (path.startsWith("http://")) {

            int idx = path.indexOf("/", 7);

            address = idx > 0 ? path.substring(0, idx) : address;
        } else if (path.startsWith("https://")) {

            int idx = path.indexOf("/", 8);

            address = idx > 0 ? path.substring(0, idx) : address;
        }
        if (null == address) {
            address = path;
        }
        return address;
    }

    /**
     * The failure result is returned on every early exit and on any exception.
     * TransferManager.cancelAll runs in finally on every path, early returns included.
     */
    private OperationResult generateVideoThumbnail(FileEntry videoFile) {
        OperationResult opResult = new OperationResult(false, null);
        try {
            FileEntry thumbnailFile = FileSystemFactory.toThumbnailPath(videoFile, this.store);

            TransferManager.startDownload(this.store, videoFile);

            // getHttpUrl must succeed. Its data is used as a String source that ThumbnailGenerator
            // turns into an image at the thumbnail path.
            OperationResult urlResult = this.getHttpUrl(videoFile);
            if (null == urlResult || !urlResult.success) {
                return opResult;
            }

            FileHelper.ensureParentDir(thumbnailFile.getNormalizedPath());

            // create thumbnail
            int generate = ThumbnailGenerator.generate((String) urlResult.data, thumbnailFile.getNormalizedPath());

            File imgFile = new File(thumbnailFile.getNormalizedPath());
            // If no file exists at the thumbnail path, the method fails, whatever generate
            // returned.
            if (!imgFile.exists()) {
                return opResult;
            }

            Bitmap bitmap = null;
            try {
                // The image is decoded at the square thumbnail size, with generate's return passed
                // to the loader, and then saved again as PNG over the same path. An
                // OutOfMemoryError leaves bitmap null, so the result is a failure.
                int size = FileUtils2.getThumbnailSize();
                BitmapLoader bitmapLoader = new BitmapLoader(thumbnailFile.getNormalizedPath(), size, size, generate);
                bitmap = bitmapLoader.decode();
                if (bitmap != null)
                    bitmapLoader.saveToPng(thumbnailFile.getNormalizedPath());
            } catch (OutOfMemoryError e) {
            }

            opResult = new OperationResult(bitmap != null, bitmap);

        } catch (Exception ex) {

            MediaTypes.logException(ex);
        } finally {
            TransferManager.cancelAll();
        }

        return opResult;
    }

    private OperationResult getImageThumbnail(FileEntry imageFile) {

        String imagePath = this.baseUrl + Uri.encode(imageFile.getNormalizedPath(), "/");

        FileSystemFactory.toThumbnailPath(imageFile, this.store);
        OperationResult opResult = null;

        // For JPEG names, the file is fetched and its metadata is read. Errors are only logged,
        // and the stream is closed in finally.
        if (MediaTypes.isJpeg(imageFile.getName())) {
            InputStream inputStream = null;
            try {
                inputStream = this.webDavClient.get(imagePath);

                JpegMetadataReader.readMetadata(inputStream).getFirstDirectoryOfType(ExifInteropHandler.class);
            } catch (Exception ex) {

                MediaTypes.logException(ex);
            } finally {

                try {
                    if (null != inputStream) inputStream.close();
                } catch (IOException e) {
                }
            }
        }

        // Files over 50 MiB (52,428,800 bytes) return null, which getFileInfo turns into a
        // failure; smaller ones go to the inherited getFileInfo.
        if (imageFile.getSize() > 50 * 1024 * 1024) {
            return opResult;
        }
        return super.getFileInfo(imageFile);
    }

    private OperationResult extractAudioArtwork(FileEntry audioFile) {
        String filePath = this.baseUrl + Uri.encode(audioFile.getNormalizedPath(), "/");
        FileEntry thumbnailFile = FileSystemFactory.toThumbnailPath(audioFile, this.store);

        OperationResult opResult = null;

        {
            byte[] byteData = null;
            // Reads in 100 KiB chunks and stops once at least 300 KiB (307,200 bytes) is buffered,
            // which with full reads is after the third chunk. Short reads can go up to 102,399
            // bytes past that limit.
            int mp3ArtworkBuffer = 100 * 1024;
            int defaultMp3ArtworkBuffer = 300 * 1024;

            InputStream is = null;
            ByteArrayOutputStream bao = null;
            try {
                is = webDavClient.get(filePath);

                long totalReadSize = 0;
                int bufferSize = mp3ArtworkBuffer;
                byte[] readBuffer = new byte[bufferSize];
                bao = new ByteArrayOutputStream();

                while (true) {
                    int read = is.read(readBuffer);
                    if (-1 == read) {
                        // eof
                        byteData = bao.toByteArray();
                        break;
                    }

                    bao.write(readBuffer, 0, read);
                    totalReadSize += read;

                    if (totalReadSize >= defaultMp3ArtworkBuffer) {
                        // byteData is set when the threshold is reached or the file ends. A
                        // cancel or a read error leaves it null, and the method returns null.
                        byteData = bao.toByteArray();
                        // big enough
                        break;
                    }

                    if (cancelled) {
                        break;
                    }
                }
            } catch (IOException ex) {
            } finally {
                try {
                    if (null != is) {
                        is.close();
                    }
                    if (null != bao) {
                        bao.close();
                    }
                } catch (IOException e) {
                }
            }

            // Tags are parsed from this prefix only. Decodable artwork has its raw bytes written
            // to the thumbnail path, and a write error is only logged.
            if (null != byteData) {
                TagLib tagLib = new TagLib();
                TagObject tags = tagLib.parseTags(byteData, audioFile.getName());
                if (tags.artworkData != null) {
                    Bitmap bitmap = BitmapFactory.decodeByteArray(tags.artworkData, 0, tags.artworkData.length);
                    // If the artwork bytes do not decode, opResult stays null and getFileInfo
                    // reports a failure.
                    if (bitmap != null) {
                        try {
                            File storePathFile = new File(thumbnailFile.getNormalizedPath());
                            FileUtils.writeByteArrayToFile(storePathFile, tags.artworkData);
                        } catch (IOException ex2) {

                            MediaTypes.logException(ex2);
                        }
                        opResult = new OperationResult(true, bitmap);
                    }
                } else {
                    // With no artwork, the bundled default artwork drawable is saved as the PNG
                    // thumbnail and returned as a success.
                    Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.defaultArtwork);
                    BitmapLoader loader = new BitmapLoader(bitmap);
                    loader.saveToPng(thumbnailFile.getNormalizedPath());
                    opResult = new OperationResult(true, bitmap);
                }
            }
        }

        return opResult;

    }
}
