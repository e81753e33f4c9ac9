/*
 * Connects the app's file-service interface to a Dropbox account through the Dropbox Java SDK.
 * clientFor builds one DbxClientV2 per saved server and refreshes its token when it is close to
 * expiry. It caches each client in a static map, and each instance method that calls the SDK gets
 * its client through currentClient, which looks up the client for getStore(). Operations turn
 * FileEntry paths into SDK calls and map returned Metadata back to FileEntry through toFileItem.
 * Failures come back as OperationResult values with ProviderException codes rather than as
 * exceptions. Sign-in needs startOAuth first, to open the PKCE flow, and then finishOAuth, which
 * turns the AuthActivity result into a saved ServerConnection.
 */
package app.storage;

import app.files.TaskRunner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.util.Log;

import com.dropbox.core.DbxException;
import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.android.Auth;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.http.StandardHttpRequestor;
import com.dropbox.core.oauth.DbxCredential;
import com.dropbox.core.oauth.DbxRefreshResult;
import com.dropbox.core.v2.DbxClientV2;
import com.dropbox.core.v2.files.CommitInfo;
import com.dropbox.core.v2.files.DeleteArg;
import com.dropbox.core.v2.files.FileMetadata;
import com.dropbox.core.v2.files.FolderMetadata;
import com.dropbox.core.v2.files.ListFolderResult;
import com.dropbox.core.v2.files.Metadata;
import com.dropbox.core.v2.files.MetadataV2;
import com.dropbox.core.v2.files.SearchMatchV2;
import com.dropbox.core.v2.files.SearchV2Result;
import com.dropbox.core.v2.files.UploadSessionCursor;
import com.dropbox.core.v2.files.WriteMode;
import com.dropbox.core.v2.users.FullAccount;
import com.alrinex.fileexplorer.ads.PurchaseHelper;

import app.files.FileUtils2;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.storage2.ServerStore;
import app.util.FileHelper;
import app.util.MediaTypes;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public class DropboxProvider extends AbstractFileService {
    /**
     * Callback that searchFiles stores before paging, so searchContinue, which receives only a
     * cursor, delivers later pages to the same receiver; a new search replaces it.
     */
    private FileSystem.FileCallback listener2;
    /**
     * Shared by all instances and keyed by the server's UUID. A client is built once per server
     * and reused, since nothing in this class removes entries, and all access goes through the
     * synchronized clientFor.
     */
    private static Map clients = new HashMap();

    /**
     * Uploads the local file from into folder to under the same name, using an upload session.
     * Start sends the first chunk of up to 256 KB, append sends further full chunks while more
     * than one chunk remains, and finish sends the rest and commits with overwrite and the local
     * modified time. Example: 614400 bytes gives start 262144, one append 262144 (offset 524288),
     * then finish with 90112. A failure restarts from the saved session and offset, up to five
     * attempts, after which the last error is returned as code 6003.
     */
    private OperationResult uploadChunked(FileEntry from, FileEntry to, ProgressListener2 listener) {
        try {
            String path;
            DbxClientV2 localClient = currentClient();

            File sourceFile = new File(from.getNormalizedPath());
            if(sourceFile.exists()){
                final long totalSize = sourceFile.length();

                final long chunkSize = 256 * 1024; // 256 KB chunk size
                String sessionId = null;
                // Number of bytes the session has accepted; it only advances after a call
                // succeeds, so a retry resumes from here.
                long offset = 0;
                // Counts failed attempts; the loop stops after the fifth.
                int retryCount = 0;
                Exception lastError = null;
                path = to.getNormalizedPath()+"/"+from.getName();

                // A zero-length file still enters the loop once, so a session is started and
                // committed with no bytes, and the break ends it.
                while((offset < totalSize || totalSize == 0) && retryCount < 5) {
                    if(retryCount > 0){
                        MediaTypes.logDebug("Retrying chunked upload "+(retryCount+1)+" attempts");
                    }
                    // Each attempt reads from a fresh stream positioned by the skip below.
                    final InputStream localInputStream = new FileInputStream(sourceFile);
                    try{
                        // resume after the bytes already sent in an earlier attempt
                        if(offset > 0){
                            localInputStream.skip(offset);
                        }
                        // Only the first successful attempt starts a session; later attempts reuse
                        // sessionId and go straight to appending.
                        if(sessionId == null) {
                            sessionId = localClient.files().uploadSessionStart()
                                    .uploadAndFinish(localInputStream, chunkSize)
                                    .getSessionId();
                            // A file no larger than one chunk is sent whole by the start call,
                            // which leaves nothing to append and zero bytes for finish.
                            if (totalSize <= chunkSize) {
                                offset = totalSize;
                            } else {
                                offset += chunkSize;
                            }
                            //listener can be null
                            final long finalOffset1 = offset;
                            // Progress is posted to the UI thread, so the callback runs there and
                            // not on the upload thread.
                            AppConstants.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onProgress(finalOffset1, totalSize);
                                    }
                                }
                            });
                        }

                        // The cursor gives Dropbox the session and the offset where the next bytes
                        // begin.
                        UploadSessionCursor cursor = new UploadSessionCursor(sessionId, offset);

                        long remaining = totalSize - offset;
                        // Appends only while more than a full chunk remains, so the last piece, at
                        // most one chunk, is always left for the finish call.
                        while (remaining > chunkSize) {
                            // Cancellation is checked only between appends and returns failure
                            // without calling finish, so nothing is committed at the target path.
                            if (isCancelled()) {
                                return new OperationResult(false);
                            }
                            localClient.files().uploadSessionAppendV2(cursor)
                                    .uploadAndFinish(localInputStream, chunkSize);
                            if (remaining <= chunkSize) {
                                offset += remaining;
                            } else {
                                offset += chunkSize;
                            }
                            cursor = new UploadSessionCursor(sessionId, offset);

                            //listener can be null
                            final long finalOffset = offset;
                            AppConstants.mainActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (listener != null) {
                                        listener.onProgress(finalOffset, totalSize);
                                    }
                                }
                            });
                            remaining = totalSize - offset;
                        }
                        // Keeps the length passed to finish non-negative.
                        if (remaining < 0) {
                            remaining = 0;
                        }
                        // The local modification time is sent as the client-modified time, which
                        // toFileItem later prefers over the server time.
                        Date date = new Date(from.getLastModified());
                        CommitInfo commitInfo = CommitInfo.newBuilder(path)
                                .withMode(WriteMode.OVERWRITE)
                                .withClientModified(date)
                                .build();

                        localClient.files().uploadSessionFinish(cursor, commitInfo)
                                .uploadAndFinish(localInputStream, remaining);
                        offset += remaining;
                        // Clears the error of any earlier failed attempt, so the check after the
                        // loop does not rethrow it.
                        lastError = null;
                        break;
                    } catch (Exception ex2) {
                        // Any exception from start, append or finish counts as one attempt; offset
                        // and sessionId keep their values for the retry.
                        lastError = ex2;
                        retryCount = retryCount + 1;
                    } finally {
                        try {
                            localInputStream.close();
                        } catch (Exception ignored) {}
                    }
                }
                if (lastError != null) {
                    // After five failures the last error goes to the outer catch and comes back as
                    // code 6003.
                    throw lastError;
                }
            }else{
                // A missing local file is reported as code 6023 without any upload.
                return new OperationResult(false, new ProviderException("Local File Not Exist", 6023));
            }

            // The result is a copy of the target folder entry, renamed to the file and given the
            // path built above.
            FileEntry newItem = to.clone();
            newItem.setName(from.getName());
            newItem.setPath(path);
            newItem.setParent(to);
            newItem.setFolder(false);
            return new OperationResult(true, newItem);
        }catch(Exception ex){
            Log.d("upload", ex.toString());
            return new OperationResult(false, new ProviderException(ex.getLocalizedMessage(), 6003));
        }
    }


    /**
     * System property that sends every request of the SDK, whatever its Dropbox host (api,
     * content, notify, and the sign-in's token exchange), to one address, e.g.
     * "http://127.0.0.1:8080" for a local stand-in. Unset, the SDK keeps Dropbox's hosts. The
     * sign-in page itself opens in the browser at Dropbox's web host.
     */
    public static final String DROPBOX_URL_PROPERTY = "app.dropbox_url";

    /**
     * The SDK's requestor. With the property set, each request's "https://host" is replaced by its
     * address; the SDK itself always builds https URLs.
     */
    static StandardHttpRequestor requestor() {
        final String url = System.getProperty(DROPBOX_URL_PROPERTY);
        return new StandardHttpRequestor(StandardHttpRequestor.Config.DEFAULT_INSTANCE) {
            @Override
            protected HttpURLConnection prepRequest(String address, Iterable<HttpRequestor.Header> headers, boolean streaming) throws IOException {
                return super.prepRequest(url == null ? address : address.replaceFirst("^https://[^/]+", url), headers, streaming);
            }
        };
    }

    /**
     * Get a client instance, or null if the server is not a Dropbox server
     */
    public static synchronized DbxClientV2 clientFor(ServerConnection server){
        try {
            DbxClientV2 client = null;
            // A null or non-Dropbox server gets null. A cached client is returned as it is,
            // without checking its token's expiry again.
            if (server != null && server.getProtocolType() == ProtocolType.ProtocolTypeDropbox) {
                client = (DbxClientV2) clients.get(server.getUuid());
                if(client == null) {
                    // The tokens are read from the server's options, where finishOAuth stores
                    // them.
                    String accessToken = (String) server.getOptions().get("DROPBOX_ACCESS_TOKEN_KEY");
                    final DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(AppConstants.appName)
                            .withHttpRequestor(requestor())
                            .build();

                    // A missing or unparsable expiry stays 0, which makes the difference below
                    // negative and forces a refresh.
                    long expire = 0;
                    try {
                        expire = Long.parseLong((String) server.getOptions().get("DROPBOX_TOKEN_EXPIRE"));
                    }catch(Exception ex){}
                    String refreshToken = (String) server.getOptions().get("DROPBOX_REFRESH_TOKEN_KEY");
                    // startOAuth chooses the key the same way from the paid-version check, so the
                    // refresh uses the key the tokens were issued under.
                    String appKey = "YOUR_FREE_APP_KEY";
                    PurchaseHelper purchaseHelper = new PurchaseHelper(AppConstants.mainActivity);
                    if(purchaseHelper.isPaidVersion()){
                        appKey = "YOUR_PAID_APP_KEY";
                    }
                    DbxCredential credential = new DbxCredential(accessToken, expire, refreshToken, appKey);
                    client = new DbxClientV2(requestConfig, credential);

                    // Milliseconds until expiry. A refresh happens when 30 minutes (1800000 ms) or
                    // less remain; for example, an expiry 10 minutes away gives 600000 and
                    // refreshes.
                    long diff = expire - new Date().getTime();

                    if (diff <= 30 * 60 * 1000) {
                        //check and save refresh token
                        DbxRefreshResult refreshResult = client.refreshAccessToken();
                        if (refreshResult != null) {
                            String newExpire = String.valueOf(refreshResult.getExpiresAt());
                            // The new access token and expiry are written back to the stored
                            // server, so a later build of the client reads the fresh values.
                            server.getOptions().put("DROPBOX_ACCESS_TOKEN_KEY", refreshResult.getAccessToken());
                            server.getOptions().put("DROPBOX_TOKEN_EXPIRE", newExpire);
                            ServerStore.updateServer(server);
                        }
                    }
                    // The client is cached only after a successful build and refresh. If the
                    // refresh throws, the catch below returns null, nothing is cached, and the
                    // next call tries again.
                    clients.put(server.getUuid(), client);
                }
            }
            return client;
        }catch(Exception ex){
            // Any exception, including a failed refresh, becomes null; callers then fail inside
            // their own catch when they call files() on it.
            return null;
        }
    }

    /**
     * Client for this service's own server; it can be null, as described for clientFor.
     */
    private DbxClientV2 currentClient(){
        return clientFor(getStore());
    }

    /**
     * Maps Dropbox metadata to an entry. The path is Dropbox's display form, which ends in the
     * name: a cache copy is found by the path and written under the name. Size and time default to
     * 0, and metadata that is neither a file nor a folder keeps only the name and path.
     */
    private FileEntry toFileItem(Metadata entry) {
        FileEntry f = new FileEntry();
        f.setProtocolType(ProtocolType.ProtocolTypeDropbox);
        f.setServerId(getStore().getUuid());
        f.setPath(entry.getPathDisplay());
        f.setName(entry.getName());
        f.setSize(0);
        f.setLastModified(0);

        if(entry instanceof FolderMetadata){
            f.setFolder(true);
            return f;
        }else if(entry instanceof FileMetadata){
            f.setFolder(false);
            FileMetadata file = (FileMetadata)entry;
            try {
                // The client-modified time is preferred because uploadChunked sets it to the local
                // file's time; the server time is the fallback.
                if (file.getClientModified() != null) {
                    f.setLastModified(file.getClientModified().getTime());
                } else if (file.getServerModified() != null) {
                    f.setLastModified(file.getServerModified().getTime());
                }
            }catch(Exception ex){
                f.setLastModified(0);
            }
            f.setSize(file.getSize());
        }
        return f;
    }

    /**
     * Search matches wrap their metadata in MetadataV2. A match without a metadata value gives
     * null, which both search methods skip.
     */
    private FileEntry toFileItemV2(MetadataV2 entry) {
        if(entry.getMetadataValue() != null) {
            return toFileItem(entry.getMetadataValue());
        }
        return null;
    }

    /**
     * Lists the folder at root, following the cursor through every page until hasMore is false,
     * and returns all entries with root as their parent. Any failure discards the pages already
     * read and returns code 6001.
     */
    @Override
    public OperationResult getInfo(FileEntry root){
        try {
            List<FileEntry> files = new ArrayList<FileEntry>();

            DbxClientV2 localClient = currentClient();
            ListFolderResult result = localClient.files().listFolder(root.getNormalizedPath());
            while(true) {
                for(Metadata entry: result.getEntries()) {
                    FileEntry f = toFileItem(entry);
                    f.setParent(root);
                    files.add(f);
                }
                if(result.getHasMore()){
                    result = localClient.files().listFolderContinue(result.getCursor());
                }else{
                    break;
                }
            }

            return new OperationResult(files);
        }catch (Exception ex){
            Log.d("contentsOfDirectory", ex.toString());
            return new OperationResult(false, null, new ProviderException(ex.getLocalizedMessage(), 6001));
        }
    }

    /**
     * Get the account name for the server, falling back to the stored name
     */
    public static String getAccountName(ServerConnection server) {
        try {
            String uid = (String) server.getOptions().get("DROPBOX_UID_KEY");
            // clientFor can return null, which throws here and lands in the fallback, as does any
            // API error.
            final FullAccount account = clientFor(server).users()
                .getCurrentAccount();
            // The email is preferred; the display name is used only when the email is empty.
            String name = account.getEmail();
            if (MediaTypes.isEmpty(name)) {
                name = account.getName().getDisplayName();
            }
            return name;
        }catch(Exception ex){
            return server.getName();
        }
    }

    /**
     * Fetches one more page of the search named by cursor, hands its matches to listener2, and
     * recurses while the server reports more. Cancellation is checked before each page, and any
     * error quietly ends the paging, keeping the pages already delivered.
     */
    private void searchContinue(String cursor){
        if(!cancelled){
            try {
                SearchV2Result result = currentClient().files().searchContinueV2(cursor);
                List<FileEntry> results = new ArrayList<FileEntry>();
                List<SearchMatchV2> matches = result.getMatches();
                if (matches != null) {
                    for (SearchMatchV2 match : matches) {
                        FileEntry f = toFileItemV2(match.getMetadata());
                        if(f != null) {
                            results.add(f);
                        }
                    }
                }
                listener2.onResults(results);
                if(result.getHasMore()){
                    searchContinue(result.getCursor());
                }
            }catch(Exception ex){}
        }
    }

    /**
     * Runs a search with the SDK's default options and streams the results to listener page by
     * page; the returned OperationResult carries no files. Failure on the first page gives code
     * 6009, while later failures are swallowed by searchContinue.
     */
    @Override
    public OperationResult searchFiles(FileEntry parent, String query, Set<String> categories, FileSystem.FileCallback listener){
        this.listener2 = listener;
        try {
            SearchV2Result result = currentClient().files().searchV2Builder(query).start();
            List<FileEntry> results = new ArrayList<FileEntry>();
            List<SearchMatchV2> matches = result.getMatches();
            if (matches != null) {
                for (SearchMatchV2 match : matches) {
                    FileEntry f = toFileItemV2(match.getMetadata());
                    if(f != null) {
                        results.add(f);
                    }
                }
            }
            // A cancel during the first request drops its results instead of delivering them.
            if(cancelled){
                return new OperationResult();
            }
            listener2.onResults(results);
            if(result.getHasMore()){
                searchContinue(result.getCursor());
            }
        }catch(Exception ex){
            return new OperationResult(false, new ProviderException(ex.getLocalizedMessage(), 6009));
        }
        return new OperationResult();
    }

    /**
     * Asks Dropbox for a temporary download link to target and returns it in a successful result.
     * On any failure the link is an empty string, and the result is still marked as successful.
     */
    @Override
    public OperationResult deleteFile(FileEntry target) {
        String link = "";
        try {
            final DbxClientV2 client = currentClient();

            link = (String) TaskRunner.runBlocking(new TaskRunner.CloudOperation() {
                @Override
                public Object call() {
                    try {
                        String link = client.files().getTemporaryLink(target.getNormalizedPath()).getLink();
                        // A trailing '#' is removed; for example, a link ending in 'file.jpg#'
                        // ends in 'file.jpg'.
                        if(link != null && link.endsWith("#")){
                            link = link.substring(0, link.length() - 1);
                        }
                        return link;
                    } catch (Exception ex) {
                        return "";
                    }
                }
            });
        } catch (Exception e) {
        }
        return new OperationResult(true, link);
    }

    /**
     * Moves each entry into target under its own name, with one request per file. A cancel stops
     * before the next file, and an error ends the loop with failure, while the files already moved
     * stay where they went.
     */
    @Override
    public OperationResult listChildren(List<FileEntry> files, FileEntry target) {
            try {
                for (FileEntry file : files) {
                    if (isCancelled()) {
                        break;
                    }
                    String newPath = target.getNormalizedPath() + "/" + file.getName();

                    currentClient().files().moveV2(file.getNormalizedPath(), newPath);
                }
                return new OperationResult(true);
            } catch (Exception ex) {
                Log.d("move", ex.toString());
                return new OperationResult(false, ex);
            }
    }


    /**
     * Builds the entry for the account's top level: a folder with an empty path, named after the
     * stored server.
     */
    @Override
    public OperationResult getRoot() {
        FileEntry f = new FileEntry();
        f.setName(store.getName());
        f.setPath("");
        f.setFolder(true);
        f.setProtocolType(ProtocolType.ProtocolTypeDropbox);
        if(getStore() != null) {
            f.setServerId(getStore().getUuid());
        }
        return new OperationResult(f);
    }


    /**
     * Moves file to a new name inside its current parent folder, for example /a/b.txt with name
     * c.txt goes to /a/c.txt. It needs getParent() to be set, which getInfo does for the entries
     * it lists.
     */
    @Override
    public OperationResult createFile(FileEntry file, String name) {
        try {
            String newPath = file.getParent().getNormalizedPath()+"/"+name;

            currentClient().files().move(file.getNormalizedPath(), newPath);
            return new OperationResult(true);
        }catch (Exception ex){
            Log.d("rename", ex.toString());
            return new OperationResult(false, ex);
        }
    }

    /**
     * Downloads Dropbox's thumbnail for currentFile to the local thumbnail path given by
     * FileSystemFactory and decodes it as a Bitmap. Audio files are refused before any request,
     * and any download or decode failure is logged and returned as a plain failure.
     */
    @Override
    public OperationResult getFileInfo(FileEntry currentFile) {
        if(MediaTypes.isAudio(currentFile.getName())){
            return new OperationResult(false);
        }
        try {
            FileEntry thumbnailPath = FileSystemFactory.toThumbnailPath(currentFile, store);
            FileOutputStream fileOut = new FileOutputStream(new File(thumbnailPath.getNormalizedPath()));
            try {
                // The output is closed in finally before the file is checked and decoded, so the
                // decoder reads the complete data.
                currentClient().files().getThumbnail(currentFile.getNormalizedPath()).download(fileOut);
            } finally {
                fileOut.close();
            }
            if(new File(thumbnailPath.getNormalizedPath()).exists()) {
                Bitmap bmp = FileUtils2.decodeBitmapFile(thumbnailPath.getNormalizedPath());
                if (bmp != null) {
                    return new OperationResult(true, bmp);
                }
            }
        }catch(Exception ex){
            MediaTypes.logException(ex);
        }
        return new OperationResult(false);
    }


    /**
     * Creates an empty file named folderName inside the folder in by uploading a zero-byte stream;
     * errors return code 6003.
     */
    @Override
    public OperationResult createFolder2(FileEntry in, String folderName) {
        try {
            InputStream input = new ByteArrayInputStream(new byte[0]);
            String newPath = in.getNormalizedPath()+"/"+folderName;

            // upload an empty stream to create an empty file
            currentClient().files().upload(newPath).uploadAndFinish(new InputStream() {
                @Override
                public int read() {
                    // Reports end of stream at once, and available reports zero, so the upload
                    // carries no bytes.
                    return -1;
                }

                @Override
                public void close(){}

                @Override
                public int available() {
                    return 0;
                }
            });
            return new OperationResult();
        }catch (Exception ex){
            Log.d("create new file", ex.toString());
            return new OperationResult(false, new ProviderException(ex.getLocalizedMessage(), 6003));
        }
    }

    /**
     * Downloads from into the local file at to, through a wrapper that checks for a cancel on each
     * write and reports progress, then copies from's modified time onto the local file. A cancel
     * throws an IOException inside the download, which ends it and returns code 6003 like any
     * other failure.
     */
    @Override
    public OperationResult copyFile(FileEntry from, FileEntry to, final ProgressListener2 listener) {
        try {
            OutputStream out = FileHelper.createOutputStream(new File(to.getNormalizedPath()));
            try {
                // The expected size comes from the entry and not from the download, so percentages
                // rest on from.getSize().
                final long fileSize = from.getSize();
                currentClient().files().download(from.getNormalizedPath()).download(new OutputStream() {

                    // bytesWritten counts every byte passed to out; lastProgress holds the last
                    // percent reported.
                    long bytesWritten = 0;
                    double lastProgress = 0;

                    @Override
                    public void write(int oneByte) throws IOException {
                        if(isCancelled()){
                            throw new java.io.IOException("Cancelled");
                        }
                        out.write(oneByte);
                        bytesWritten++;
                        reportProgress();
                    }

                    @Override
                    public void write(byte[] buffer) throws IOException {
                        if(isCancelled()){
                            throw new java.io.IOException("Cancelled");
                        }
                        out.write(buffer);
                        bytesWritten += buffer.length;
                        reportProgress();
                    }

                    @Override
                    public void write(byte[] buffer, int offset, int count) throws IOException {
                        if(isCancelled()){
                            throw new java.io.IOException("Cancelled");
                        }
                        out.write(buffer, offset, count);
                        bytesWritten += count;
                        reportProgress();
                    }

                    // report at most once per whole percent
                    private void reportProgress() {
                        // Progress is only reported for a known size, which also avoids dividing
                        // by zero, and to a listener (callers such as the gallery pass none).
                        // Example: at size 1000, 15 bytes written gives 1 percent.
                        if (fileSize > 0 && listener != null) {
                            // The long division truncates before the conversion to double, so
                            // progress is always a whole number.
                            double progress = 100L * bytesWritten / fileSize;
                            if (progress - lastProgress >= 1) {
                                lastProgress = progress;
                                listener.onProgress(bytesWritten, fileSize);
                            }
                        }
                    }

                    @Override
                    public void close() throws IOException {
                        out.close();
                    }

                    @Override
                    public void flush() throws IOException {
                        out.flush();
                    }
                });
            }finally{
                try {
                    // The file stream is closed whether or not the download finishes.
                    out.close();
                } catch (Exception ignored) {}
            }

            //set modified date
            File temp = new File(to.getNormalizedPath());
            if(temp.exists()) {
                // This gives the copy the Dropbox entry's time instead of the download time; a
                // failure to set it is only logged.
                boolean b = temp.setLastModified(from.getLastModified());
                if (!b) {
                    MediaTypes.logDebug("Not succ write last modified time");
                }
            }
            return new OperationResult();
        }catch(Exception ex){
            MediaTypes.logException(ex);
            return new OperationResult(false, new ProviderException(ex.getLocalizedMessage(), 6003));
        }
    }

    /**
     * Deletes the given entries on Dropbox with a single batch request. Entries with a null or
     * empty path are left out. A cancel stops the collecting, and the entries gathered before it
     * are still sent for deletion.
     */
    @Override
    public OperationResult getInfoList(List<FileEntry> files) {
        try {
            final DbxClientV2 client = currentClient();
            final List<DeleteArg> deleteArgs = new ArrayList<DeleteArg>();
            for(FileEntry file : files) {
                if (isCancelled()) {
                    break;
                }
                if (file.getNormalizedPath() != null && !file.getNormalizedPath().equals("")) {
                    deleteArgs.add(new DeleteArg(file.getNormalizedPath()));
                }
            }
            TaskRunner.runBlocking(new TaskRunner.CloudOperation() {
                @Override
                public Object call() throws DbxException {
                    client.files().deleteBatch(deleteArgs);
                    return null;
                }
            });
            return new OperationResult(true);
        }catch(Exception ex){
            Log.d("delete", ex.toString());
            return new OperationResult(false, ex);
        }
    }


    /**
     * Creates a folder named newFileName inside in and returns an entry for it with in as parent;
     * on failure the same entry is returned together with the error.
     */
    @Override
    public OperationResult renameFile(FileEntry in, String newFileName) {
        FileEntry f = in.clone();
        try {
            String oldPath = in.getNormalizedPath();
            String newPath = oldPath+"/"+newFileName;
            f.setParent(in);
            f.setPath(newPath);
            f.setName(newFileName);

            currentClient().files().createFolderV2(newPath);
        }catch(Exception ex){
            return new OperationResult(false, f, ex);
        }
        return new OperationResult(f);
    }

    /**
     * Uploads the local file from into the Dropbox folder to through uploadChunked, which already
     * turns its own errors into results; this catch covers anything that escapes it.
     */
    @Override
    public OperationResult moveFileWithListener(FileEntry from, FileEntry to, ProgressListener2 listener) {
        try {
            return uploadChunked(from, to, listener);
        } catch (Exception ex) {
            Log.d("upload", ex.toString());
            return new OperationResult(false, new ProviderException(ex.getLocalizedMessage(), 6003));
        }
    }


    /**
     * Opens Dropbox sign-in in PKCE mode, choosing the app key as clientFor does and using the
     * redirected requestor. Clearing AuthActivity.result first means finishOAuth sees only the
     * result of this sign-in.
     */
    public static void startOAuth(Context act) {
        com.dropbox.core.android.AuthActivity.result = null;
        final DbxRequestConfig requestConfig = DbxRequestConfig.newBuilder(AppConstants.appName)
            .withHttpRequestor(requestor())
            .build();

        String appKey = "YOUR_FREE_APP_KEY";
        PurchaseHelper purchaseHelper = new PurchaseHelper(act);
        if(purchaseHelper.isPaidVersion()){
            appKey = "YOUR_PAID_APP_KEY";
        }
        Auth.startOAuth2PKCE(act, appKey, requestConfig);
    }

    /**
     * Turns the stored sign-in result into a new Dropbox server. It returns false when there is no
     * result, and clears the result once read, so a second call also returns false. A result with
     * both an access token and a uid is saved under a random UUID and named by the uid until a
     * background task replaces the name with the account's email or display name and refreshes the
     * server list.
     */
    public static boolean finishOAuth() {
        boolean success = false;
        try {
            Intent result = com.dropbox.core.android.AuthActivity.result;
            if(result == null) {
                return false;
            }
            final ServerConnection connection;
            String token = result.getStringExtra("ACCESS_SECRET");
            String uid = result.getStringExtra("UID");
            String refreshToken = result.getStringExtra("REFRESH_TOKEN");
            // EXPIRES_AT is 0 when absent, which makes clientFor refresh the token on first use.
            String expires = String.valueOf(result.getLongExtra("EXPIRES_AT", 0));
            com.dropbox.core.android.AuthActivity.result = null;
            if (!MediaTypes.isEmpty(token) && !MediaTypes.isEmpty(uid)) {
                connection = new ServerConnection();
                connection.setUuid(UUID.randomUUID().toString());
                connection.setProtocolType(ProtocolType.ProtocolTypeDropbox);
                connection.setName(uid);
                connection.getOptions().put("DROPBOX_ACCESS_TOKEN_KEY", token);
                connection.getOptions().put("DROPBOX_UID_KEY", uid);
                connection.getOptions().put("DROPBOX_REFRESH_TOKEN_KEY", refreshToken);
                connection.getOptions().put("DROPBOX_TOKEN_EXPIRE", expires);
                ServerStore.saveServer(connection);

                // Success is reported once the server is saved; the name lookup afterwards can
                // fail without changing that.
                success = true;
                try {
                    TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
                        @Override
                        public void onComplete() {
                            AppConstants.mainActivity.refreshServerList();
                        }

                        @Override
                        public void doWork() {
                            try{
                                String name = getAccountName(connection);
                                if(name != null) {
                                    connection.setName(name);
                                    ServerStore.updateServer(connection);
                                }
                            }catch(Exception ex){}
                        }
                    });
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        } catch (IllegalStateException ex) {
            MediaTypes.logError("Error onResume for dropbox authenticating", ex);
        }
        return success;
    }
}
