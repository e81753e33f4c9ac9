/*
 * Exposes Google Drive as a browsable file service. A virtual root lists four fixed folders, and
 * every other folder is listed by a Drive files query on its ID, which queryFiles pages through
 * and turns into FileEntry items. Each instance lazily takes a per-connection DriveSession from a
 * static cache, so all instances for one connection share one credential and Drive client. A
 * FileEntry's path holds the Drive file ID, and its permissions field carries a shared drive ID so
 * that queries inside a shared drive stay scoped to it. Going by their code, deleteFile builds a
 * local URL, getInfoList deletes, createFile renames, renameFile creates a folder and listChildren
 * moves.
 */
package app.storage;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;

import com.google.android.gms.common.GoogleApiAvailability;
import com.google.api.client.googleapis.extensions.android.gms.auth.GoogleAccountCredential;
import com.google.api.client.googleapis.extensions.android.gms.auth.UserRecoverableAuthIOException;
import com.google.api.client.googleapis.media.MediaHttpUploader;
import com.google.api.client.googleapis.media.MediaHttpUploaderProgressListener;
import com.google.api.client.http.GenericUrl;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.http.javanet.NetHttpTransport;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.DriveList;
import com.google.api.services.drive.model.File;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import app.files.FileUtils2;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.reader.ChunkReader;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.util.MediaTypes;
import org.apache.commons.io.IOUtils;

public class DriveProvider extends AbstractFileService {
    /**
     * Sessions keyed by connection UUID, visible to every instance; getOrCreateSession adds an
     * entry the first time a connection is used.
     */
    private static Map<String, DriveSession> driveSessions = new HashMap<>();
    /**
     * This instance's session, filled on the first getDriveService call.
     */
    private DriveSession session;

    /**
     * System property that replaces the Drive root URL (default https://www.googleapis.com/), e.g.
     * "http://127.0.0.1:8080/" for a local stand-in; it must end with "/".
     */
    public static final String DRIVE_URL_PROPERTY = "app.drive_url";

    /**
     * Groups, for one connection, the OAuth2 credential, the account name it was built for and the
     * Drive client that signs its requests with that credential.
     */
    public static class DriveSession {
        public GoogleAccountCredential credential;
        public String accountName;
        public Drive drive;
    }

    /**
     * The session is looked up only once per instance; later calls reuse the cached client.
     */
    private Drive getDriveService() {
        if(session == null) {
            session = getOrCreateSession(context, store);
        }
        return session.drive;
    }

    /**
     * Returns false only when Play Services report an error the user can resolve, after posting
     * the error dialog to the UI thread. Available services and unresolvable errors both return
     * true.
     */
    private static boolean checkPlayServices(final Activity activity) {
        final GoogleApiAvailability apiAvailability =
                GoogleApiAvailability.getInstance();
        final int status = apiAvailability.isGooglePlayServicesAvailable(activity);
        // 0 means Play Services are available
        if (status != 0 && apiAvailability.isUserResolvableError(status)) {
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // 1001: request code of the Play Services error dialog
                    apiAvailability.getErrorDialog(activity, status, 1001).show();
                }
            });
            return false;
        }
        return true;
    }

    /**
     * Launches the system account picker for the full Drive scope; the chosen account comes back
     * to the activity's result handler. If building or starting the intent throws, it falls back
     * to checking Play Services, which may show the resolution dialog.
     */
    public static void chooseAccount(Activity activity) {

        try {
            Intent chooseIntent = GoogleAccountCredential.usingOAuth2(activity,
                    Collections.singleton("https://www.googleapis.com/auth/drive"))
                    .newChooseAccountIntent();

            // 1003: request code of the account picker
            activity.startActivityForResult(chooseIntent, 1003);


        } catch (Exception e) {
            checkPlayServices(activity);
        }
    }

    /**
     * Builds the four fixed entries under the top level. "root" is the Drive alias for My Drive;
     * the other three paths are names that getInfo matches to pick a query. These folders have
     * no real timestamp, so they all get the current time.
     */
    private OperationResult listRootEntries(FileEntry parent) {
        List<FileEntry> items = new ArrayList<>();
        long lastMod = new Date().getTime();

        FileEntry rootFolder = new FileEntry();
        rootFolder.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
        rootFolder.setServerId(store.getUuid());
        rootFolder.setPath("root");
        rootFolder.setName(context.getString(StringIds.myDrive));
        rootFolder.setLastModified(lastMod);
        rootFolder.setFolder(true);
        rootFolder.setParent(parent);
        items.add(rootFolder);

        FileEntry starredFolder = new FileEntry();
        starredFolder.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
        starredFolder.setServerId(store.getUuid());
        starredFolder.setPath("StarredFiles1133");
        starredFolder.setName(context.getString(StringIds.starred));
        starredFolder.setLastModified(lastMod);
        starredFolder.setFolder(true);
        starredFolder.setParent(parent);
        items.add(starredFolder);

        FileEntry withMeFolder = new FileEntry();
        withMeFolder.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
        withMeFolder.setServerId(store.getUuid());
        withMeFolder.setPath("SharedWithMe1122");
        withMeFolder.setName(context.getString(StringIds.sharedWithMe));
        withMeFolder.setLastModified(lastMod);
        withMeFolder.setFolder(true);
        withMeFolder.setParent(parent);
        items.add(withMeFolder);

        FileEntry sharedDrivesFolder = new FileEntry();
        sharedDrivesFolder.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
        sharedDrivesFolder.setServerId(store.getUuid());
        sharedDrivesFolder.setPath("SharedDrives1144");
        sharedDrivesFolder.setName(context.getString(StringIds.sharedDrives));
        sharedDrivesFolder.setLastModified(lastMod);
        sharedDrivesFolder.setFolder(true);
        sharedDrivesFolder.setParent(parent);
        items.add(sharedDrivesFolder);

        return new OperationResult(true, items);

    }

    /**
     * Lists shared drives as folders whose path and permissions both hold the drive ID; the
     * permissions value is what queryFiles later reads to scope listings to that drive. One
     * request of up to 100 drives is made and no page token is followed. An IOException is logged
     * and still yields success with the drives gathered so far.
     */
    private OperationResult listSharedDrives(FileEntry parent) {
        List<FileEntry> items = new ArrayList<>();
        long lastMod = new Date().getTime();
        try {
            Drive.Drives.List apiRequest = getDriveService().drives().list();

            apiRequest.setPageSize(100);
            DriveList driveList = apiRequest.execute();
            List<com.google.api.services.drive.model.Drive> drives = driveList.getDrives();
            for(com.google.api.services.drive.model.Drive drive : drives) {
                FileEntry item = new FileEntry();
                item.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
                item.setServerId(store.getUuid());
                item.setPath(drive.getId());
                item.setName((drive.getName()));
                item.setPermissions(drive.getId());
                // Creation time is used as the modification time; drives without one get the
                // current time.
                if(drive.getCreatedTime() != null)
                    item.setLastModified(drive.getCreatedTime().getValue());
                else
                    item.setLastModified(lastMod);
                item.setFolder(true);
                item.setParent(parent);
                items.add(item);

            }
        }
        catch(IOException ie) {
            MediaTypes.logException(ie);
        }
        return new OperationResult(true, items);
    }

    /**
     * Returns null when there is no connection or its protocol is not Drive. Otherwise it builds
     * the session once per connection UUID: the account comes from the GDRIVE_USER_ID_KEY option,
     * or from the connection name when that option is empty. The Drive client uses that credential
     * and takes its root URL from DRIVE_URL_PROPERTY, or the library default when the property is
     * unset.
     */
    private static DriveSession getOrCreateSession(Context context, ServerConnection connection) {
        if(connection == null)
            return null;
        if(connection.getProtocolType() == ProtocolType.ProtocolTypeGoogleDrive) {
            DriveSession session = driveSessions.get(connection.getUuid());
            if(session == null) {
                session = new DriveSession();
                String accountName = (String) connection.getOptions().get("GDRIVE_USER_ID_KEY");
                session.accountName = MediaTypes.isEmpty(accountName) ? connection.getName() : accountName;
                GoogleAccountCredential credential = GoogleAccountCredential.usingOAuth2(context,
                        Collections.singleton("https://www.googleapis.com/auth/drive"));
                // The account must be selected before any request, since the credential obtains
                // its tokens for this account name.
                credential.setSelectedAccountName(session.accountName);
                session.credential = credential;


                NetHttpTransport transport = new NetHttpTransport();
                GsonFactory factory = GsonFactory.getDefaultInstance();
                Drive drive = new Drive.Builder(transport, factory,  session.credential)
                        .setRootUrl(System.getProperty(DRIVE_URL_PROPERTY, Drive.DEFAULT_ROOT_URL))
                        .setApplicationName(AppConstants.appName)
                        .build();
                session.drive = drive;

            }
            return session;
        }
        return null;
    }






    /**
     * Only an Activity can start an activity for result, so with any other context the
     * authorization request is dropped and the caller just sees the failed or empty result.
     */
    private void startAuthIntent(Intent authIntent) {
        if(context instanceof Activity) {
            // 1002: request code of the authorization screen
            ((Activity)context).startActivityForResult(authIntent, 1002);
        }
    }

    /**
     * Runs one Drive files query and follows nextPageToken until it is null or empty, collecting
     * every page into one list. The fields mask limits each response to what a FileEntry needs. A
     * recoverable auth error starts the authorization screen and then returns success with the
     * items collected so far; any other exception or throwable returns a failure.
     */
    private OperationResult queryFiles(String query, FileEntry parent) {
        List<FileEntry> items = new ArrayList<>();
        try {
            Drive.Files.List request = getDriveService().files().list();
            request.setQ(query);
            request.setFields("nextPageToken,kind,files(originalFilename, fileExtension,size,mimeType,id,kind,name,modifiedTime,thumbnailLink,trashed, webContentLink)");
            // A non-null permissions value on the parent is a shared drive ID. The query is then
            // scoped to that drive and must opt into all-drives support for its items to be
            // returned.
            if(parent.getPermissions() != null) { // shared drive
                request.setDriveId(parent.getPermissions()).setCorpora("drive").setSupportsAllDrives(true).setIncludeItemsFromAllDrives(true);

            }
            do {
                FileList list = request.execute();
                // The token is stored before the page is processed and read back by the loop
                // condition, so the last page, which has no token, ends the loop after its files
                // are added.
                request.setPageToken(list.getNextPageToken());

                for(File file : list.getFiles()) {

                    FileEntry item = new FileEntry();
                    item.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
                    item.setName(file.getName());

                    DateTime mod = file.getModifiedTime();
                    if(mod != null)
                        item.setLastModified(mod.getValue());

                    // Only Drive's folder MIME type marks a folder; every other type, Google Docs
                    // included, becomes a file.
                    if(file.getMimeType() != null && file.getMimeType().equals("application/vnd.google-apps.folder")) {
                        item.setFolder(true);
                    }
                    else {
                        item.setFolder(false);
                    }
                    Long fsize = file.getSize();
                    // Drive gives no size for some items, such as Google Docs files; those are
                    // recorded as 0 bytes.
                    item.setSize(fsize == null ? 0 : fsize.longValue());
                    item.setPath(file.getId());
                    item.setServerId(store.getUuid());
                    item.setParent(null);
                    item.setPreview(file.getWebContentLink());
                    item.setThumbnail(file.getThumbnailLink());
                    // Passing the shared drive ID down keeps subfolder listings scoped to the same
                    // drive.
                    if(parent.getPermissions() != null)
                        item.setPermissions(parent.getPermissions());

                    items.add(item);
                }
            } while (request.getPageToken() != null &&
                    request.getPageToken().length() > 0);

        } catch (UserRecoverableAuthIOException uie) {
            startAuthIntent(uie.getIntent());
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
        catch(Throwable t) {
            return new OperationResult(false, new Exception(t.getMessage()));
        }
        return new OperationResult(true, items);

    }


    /**
     * The virtual root's path "Google Drive" is the value getInfo matches to return the four fixed
     * top-level entries.
     */
    @Override
    public OperationResult getRoot() {
        FileEntry root = new FileEntry();
        root.setProtocolType(ProtocolType.ProtocolTypeGoogleDrive);
        root.setPath("Google Drive");
        root.setName("Google Drive");
        root.setFolder(true);
        root.setServerId(store.getUuid());
        return new OperationResult(true, root);
    }

    /**
     * Dispatches on the normalized path. The root and shared-drives names get fixed listings, the
     * starred and shared-with-me names get account-wide queries, and any other path is taken as a
     * folder ID. For example, a path of abc123 yields the query 'abc123' in parents and
     * trashed=false.
     */
    @Override
    public OperationResult getInfo(FileEntry fileEntry) {
        if(fileEntry.getNormalizedPath().equals("Google Drive")) {
            return listRootEntries(fileEntry);
        }
        if(fileEntry.getNormalizedPath().equals("SharedDrives1144")) {
            return listSharedDrives(fileEntry);
        }

        String query = null;
        if(fileEntry.getNormalizedPath().equals("StarredFiles1133"))
            query = "starred=true and trashed=false";
        else
            if(fileEntry.getNormalizedPath().equals("SharedWithMe1122"))
                query = "sharedWithMe=true and trashed=false";
            else
                query = String.format("'%s' in parents and trashed=false", fileEntry.getNormalizedPath());

        OperationResult result = queryFiles(query, fileEntry);
        // queryFiles leaves parent null, so it is set here to let listChildren (move) find the old
        // parent.
        if(result != null && result.data != null && result.success) {
            List<FileEntry> items = (List<FileEntry>)result.data;
            for(FileEntry item : items) {
                item.setParent(fileEntry);
            }
        }
        return result;

    }

    /**
     * Searches by name substring. The query has no parent clause, so matches come from anywhere
     * the account can see, or from one shared drive when the folder carries a drive ID. Results
     * reach the caller only through the callback and only on success; the returned result is
     * always a default-constructed one.
     */
    @Override
    public OperationResult searchFiles(FileEntry folder, String term, Set<String> resultFilter, FileSystem.FileCallback callback) {
        // escape backslashes and quotes so the term stays inside the query string literal
        String safeTerm = term == null ? null : term.replace("\\", "\\\\").replace("'", "\\'");
        // For example, the term O'Brien becomes name contains 'O\'Brien'.
        String query = String.format("name contains '%s'", safeTerm);
        OperationResult result = queryFiles(query, folder);
        if(result != null && result.data != null && result.success) {
            List<FileEntry> items = (List<FileEntry>)result.data;
            callback.onResults(items);
        }
        return new OperationResult();
    }

    /**
     * Makes no Drive call: it returns success with a URL built from the device's local IP, the
     * app's server port and the URI-encoded entry name. For example, a name of a b.mp4 ends the
     * URL in /a%20b.mp4. Any exception, such as failing to get the IP, is logged and returned as a
     * failure.
     */
    @Override
    public OperationResult deleteFile(FileEntry fileEntry) {
        try {
            String ipAdd = FileUtils2.getLocalIpAddress(context);

            StringBuffer serverPath = new StringBuffer();
            serverPath.append("http://").append(ipAdd).append(":").append(FileUtils2.getServerPort()).append("/").append(Uri.encode(fileEntry.getName()));

            return new OperationResult(true, serverPath.toString());

        }
        catch(Exception e) {
            MediaTypes.logException(e);

            return new OperationResult(false, e);
        }
    }

    /**
     * Returns a stream that pulls ranges of the file through ChunkReader and tracks its own
     * position against the entry's size. The cancel flag is reset first, so an earlier
     * cancellation does not stop this read.
     */
    @Override
    public InputStream openInputStream2(FileEntry fileEntry) {

        super.setCancelled(false);
        class ChunkInputStream extends InputStream {
            private FileEntry entry;
            private ServerConnection server;
            private ChunkReader reader;
            /**
             * Absolute byte offset of the next read; it advances only by bytes actually returned
             * or by skip.
             */
            private long position = 0;
            @Override
            public int read() {
                byte b[] = new byte[1];
                int n = read(b, 0, 1);
                // Maps both an interrupted read (0) and end of stream (-1) to -1, and masks the
                // byte into the 0..255 range the InputStream contract requires.
                return n <= 0 ? -1 : (b[0] & 0xFF);
            }

            @Override
            public int read(byte[] b) {
                return read(b, 0, b.length);
            }

            public ChunkInputStream(ServerConnection server, FileEntry entry) {
                this.server = server;
                this.entry = entry;
                reader = ChunkReader.open(server, entry);
            }

            @Override
            public int read(byte[] data, int off, int len) {
                if (data == null) {
                    throw new NullPointerException();
                } else if (off < 0 || len < 0 || len > data.length - off) {
                    throw new IndexOutOfBoundsException();
                } else if (len == 0) {
                    return 0;
                }

                try {

                    // The entry's recorded size alone decides end of stream: with size 1000 and
                    // position 1000, the next read returns -1 without calling the reader.
                    if(position >= entry.getSize())
                        return -1;

                    // isRunning() is passed to the reader, which returns null when interrupted;
                    // that case returns 0 bytes instead of ending the stream.
                    byte chunk[] = reader.read(len, position,  isRunning());
                    if(chunk == null)
                        return 0; // interrupted
                    int sz = chunk.length;
                    for (int i = 0; i < chunk.length && i <= len; i++)
                        data[off + i] = chunk[i];
                    if (sz > 0)
                        position += sz;
                    return sz;
                }
                catch(Exception e) {
                    MediaTypes.logException(e);
                    // Reader errors are logged and rethrown unchecked, since this read override
                    // declares no IOException.
                    throw new RuntimeException(e);
                }
            }

            /**
             * Reports the remaining bytes capped at 64 KiB: 100000 remaining reports 65536, and
             * 500 remaining reports 500.
             */
            @Override
            public int available() {
                long rem = entry.getSize() - position;
                if(rem > 65536)
                    return 65536;
                return (int)rem;
            }

            @Override
            public void close() {

            }

            /**
             * Seeks only by moving position, with nothing read. The full n is always reported as
             * skipped, even past the end, and after that reads return -1 because position is
             * beyond the size.
             */
            @Override
            public long skip(long n) {
                close();
                position += n;
                return n;
            }
        }


        return new ChunkInputStream(store, fileEntry);
    }

    /**
     * Streams the file's content from offset to the end using an HTTP Range header, feeding the
     * filter one block of up to 60 KiB at a time until it returns false. A null block tells the
     * filter that the data ended or the scan was cancelled; stopping because the filter returned
     * false sends no null. Returns true once the loop ends normally and false if anything threw;
     * the stream is closed in every case.
     */
    @Override
    public boolean scanFile(FileEntry entry, long offset, FileSystem.ByteFilter filter) {
        InputStream is = null;
        try {
            Drive.Files files = getDriveService().files();
            Drive.Files.Get request = files.get(entry.getNormalizedPath());


            // For example, offset 4096 sends Range: bytes=4096-, asking for everything from byte
            // 4096 onward.
            request.setRequestHeaders(request.getRequestHeaders().setRange("bytes="+offset+"-"));
            is = request.executeMediaAsInputStream();

            byte buffer[] = new byte[60*1024];
            boolean ok = true;
            do {
                int bytesRead = is.read(buffer);
                if(bytesRead <= 0 || isCancelled()) {
                    filter.accept(null);
                    break;
                }
                // Short reads are copied to an exact-length array so the filter never sees stale
                // bytes past bytesRead. Full reads hand over the shared buffer itself, which the
                // next read overwrites.
                byte chunk[] = bytesRead != buffer.length ? Arrays.copyOf(buffer, bytesRead) : buffer;

                ok = filter.accept(chunk);
            }while (ok);


            return true;
        } catch(Exception ie) {
            MediaTypes.logException(ie);
        }
        finally {
            if(is != null) {
                try {
                    is.close();
                }
                catch(Exception ioe) {}
            }
        }
        return false;

    }

    /**
     * Uploads the local file at the source path into the target Drive folder. The folder is listed
     * first: if it holds a file with the same name, that file's content is replaced through an
     * update, otherwise a new file is created with the folder as parent. Progress is reported
     * against the local file length, and on success the result is a clone of the target folder
     * rewritten to describe the uploaded file.
     */
    @Override
    public OperationResult moveFileWithListener(FileEntry sourceFile, FileEntry targetFolder, ProgressListener2 progressListener) {
        BufferedInputStream uploadStream = null;
        try {

            java.io.File upFile = new java.io.File(sourceFile.getNormalizedPath());
            final long totalBlocks = upFile.length();

            // Listing the folder is how an existing same-name file is found; if the listing fails,
            // found stays false and a new file is created.
            OperationResult qresult = queryFiles(String.format("'%s' in parents and trashed=false", targetFolder.getNormalizedPath()), targetFolder);
            boolean found = false;
            String fileId = "";
            if(qresult.data != null && qresult.success) {
                List<FileEntry> entries = (List<FileEntry>)qresult.data;
                for(FileEntry entry : entries) {
                    if(entry.getNormalizedPath() != null && entry.getName() != null && entry.getName().equals(upFile.getName())) {
                        found = true;
                        fileId = entry.getNormalizedPath();
                        break;
                    }
                }
            }


            final BufferedInputStream bis = new BufferedInputStream(new FileInputStream(upFile));
            uploadStream = bis;
            InputStreamContent mediaContent =
                    new InputStreamContent("application/octet-stream", bis);
            mediaContent.setLength(totalBlocks);

            File fsman = new File();
            fsman.setName(upFile.getName());
            fsman.setMimeType("application/octet-stream");

            fsman.setModifiedTime(new DateTime(sourceFile.getLastModified()));
            // The parent is set only for a new file; an update leaves the existing file in its
            // current folder.
            if(!found && targetFolder.getNormalizedPath() != null && targetFolder.getNormalizedPath().length() > 0)
                fsman.setParents(Arrays.asList(targetFolder.getNormalizedPath()));

            MediaHttpUploader uploader;
            File docFile = null;
            Drive.Files.Create request = null;
            Drive.Files.Update frequest = null;
            if(found && !MediaTypes.isEmpty(fileId)) {
                frequest = getDriveService().files().update(fileId, fsman, mediaContent);
                frequest.setSupportsAllDrives(true);
                uploader = frequest.getMediaHttpUploader();
            } else {
                request = getDriveService().files().create(fsman, mediaContent);
                request.setSupportsAllDrives(true);
                uploader = request.getMediaHttpUploader();
            }


            // With direct upload disabled, the uploader uses the resumable protocol, which sends
            // the content in chunks and fires progress callbacks between them.
            uploader.setDirectUploadEnabled(false);

            // 262144 bytes is 256 KiB, the granularity Drive requires for resumable upload chunks.
            uploader.setChunkSize(262144);
            uploader.setProgressListener(new MediaHttpUploaderProgressListener() {
                @Override
                public void progressChanged(MediaHttpUploader media) {

                    // On cancel the source stream is closed, so the uploader's next read from it
                    // fails and the upload ends with an exception that is returned as a failure.
                    if(isCancelled()) {
                        try {
                            bis.close();
                        }
                        catch(Exception e) {

                        }
                    }
                    else
                        if(progressListener != null) {
                            progressListener.onProgress(media.getNumBytesUploaded(), totalBlocks);
                        }
                }
            });

            //Execute upload
            if(frequest != null)
                docFile = frequest.execute();
            else
                if(request != null)
                    docFile = request.execute();

            // The clone keeps the target folder's connection fields; the name, ID, folder flag and
            // parent are overwritten to describe the uploaded file.
            if(docFile != null) {
                FileEntry newFile = targetFolder.clone();
                newFile.setName(docFile.getName());
                newFile.setPath(docFile.getId());
                newFile.setFolder(false);
                newFile.setParent(targetFolder);
                return new OperationResult(true, newFile);
            }
            else
                return new OperationResult(false);
        }
        catch(UserRecoverableAuthIOException ioe) {
            startAuthIntent(ioe.getIntent());
            return new OperationResult(false, ioe);

        }
        catch (Exception e) {

            return new OperationResult(false, e);

        }
        finally {
            // Runs on every path, including after a cancel has already closed the stream.
            IOUtils.closeQuietly(uploadStream);
        }
    }



    /**
     * Creates a metadata-only Drive item named fileName with MIME type text/plain inside createIn,
     * or in the My Drive root when createIn has no path. No content is uploaded, and the new item
     * is not returned.
     */
    @Override
    public OperationResult createFolder2(FileEntry createIn, String fileName) {
        try {
            File docFile = new File();
            docFile.setName(fileName);
            docFile.setMimeType("text/plain");
            if(createIn != null && createIn.getNormalizedPath() != null && createIn.getNormalizedPath().length() > 0)
                docFile.setParents(Arrays.asList(createIn.getNormalizedPath()));
            Drive.Files.Create request = getDriveService().files().create(docFile);
            request.setSupportsAllDrives(true);
            request.execute();
            return new OperationResult(true);
        }
        catch(UserRecoverableAuthIOException uioe) {
            startAuthIntent(uioe.getIntent());
            return new OperationResult(false, uioe);
        }
        catch (Exception e) {
            return new OperationResult(false, e);
        }
    }

    /**
     * Downloads the Drive file's content by ID and hands the open stream to the base class's
     * writeStream along with the entry's size, its last-modified value, the target folder and the
     * listener. Whatever writeStream returns is passed back unchanged.
     */
    @Override
    public OperationResult copyFile(FileEntry sourceFile, FileEntry targetFolder, ProgressListener2 progressListener) {
        try {
            long totalBlocks = sourceFile.getSize();
            long offset = sourceFile.getLastModified();

            Drive.Files files = getDriveService().files();
            Drive.Files.Get request = files.get(sourceFile.getNormalizedPath());

            InputStream inputStream = request.executeMediaAsInputStream();

            return super.writeStream(inputStream, totalBlocks, offset, targetFolder, progressListener);


        } catch (IOException e) {
            return new OperationResult(false, e);
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
    }

    /**
     * Permanently deletes each entry by its Drive ID, skipping entries with no path and stopping
     * early when cancelled; a cancel still returns success. Deletes that ran before a cancel or a
     * failing request stay done.
     */
    @Override
    public OperationResult getInfoList(List<FileEntry> entries) {
        try {
            for(FileEntry entry : entries) {
                if(isCancelled())
                    break;
                if(entry.getNormalizedPath() != null && !entry.getNormalizedPath().equals("")) {
                    Drive.Files.Delete request = getDriveService().files().delete(entry.getNormalizedPath());
                    request.setSupportsAllDrives(true);
                    request.execute();
                }
            }
        }
        catch(UserRecoverableAuthIOException uioe) {
            startAuthIntent(uioe.getIntent());
            return new OperationResult(false, uioe);
        }
        catch (Exception e) {
            return new OperationResult(false, e);
        }
        return new OperationResult(true);
    }

    /**
     * Renames the Drive item to newName through an update whose only field is the name; the
     * content and all other metadata stay as they are.
     */
    @Override
    public OperationResult createFile(FileEntry fileEntry, String newName) {
        try {
            File docFile = new File();
            docFile.setName(newName);



            Drive.Files files = getDriveService().files();

            Drive.Files.Update request = files.update(fileEntry.getNormalizedPath(), docFile);
            request.setSupportsAllDrives(true);
            docFile = request.execute();

        }
        catch(UserRecoverableAuthIOException uioe) {
            startAuthIntent(uioe.getIntent());
            return new OperationResult(false, uioe);
        }
        catch (Exception e) {
            return new OperationResult(false, e);
        }
        return new OperationResult(true);
    }

    /**
     * Creates a new Drive folder named folderName inside folderEntry and returns a clone of
     * folderEntry carrying the new name and ID, with folderEntry as its parent. Every failure,
     * including an auth error after the authorization screen is started, returns the clone with
     * success false rather than the exception.
     */
    @Override
    public OperationResult renameFile(FileEntry folderEntry, String folderName) {
        FileEntry newFile = folderEntry.clone();

        try {


            File docFile = new File();
            docFile.setName(folderName);
            docFile.setMimeType("application/vnd.google-apps.folder");
            if(folderEntry.getNormalizedPath() != null && folderEntry.getNormalizedPath().length() > 0)
                docFile.setParents(Arrays.asList(folderEntry.getNormalizedPath()));
            Drive.Files.Create request = getDriveService().files().create(docFile);
            request.setSupportsAllDrives(true);

            docFile = request.execute();
            if(docFile != null) {
                newFile.setName(folderName);
                newFile.setPath(docFile.getId());
                newFile.setParent(folderEntry);
                return new OperationResult(newFile);
            }
            else
                return new OperationResult(false, newFile);
        }
        catch(UserRecoverableAuthIOException uioe) {
            startAuthIntent(uioe.getIntent());
            return new OperationResult(false, newFile);
        }
        catch (Exception e) {
            return new OperationResult(false, newFile);
        }
    }

    /**
     * Moves each entry under newParent by adding the new parent ID and removing the old one in one
     * update with an empty metadata body. Each entry's getParent() must be set, as getInfo does
     * for listed items. A null parent throws and makes the whole call fail, but moves made before
     * it stay in place; cancelling stops the loop and still returns success.
     */
    @Override
    public OperationResult listChildren(List<FileEntry> entries, FileEntry newParent) {
        try {
            for(FileEntry entry : entries) {
                if(isCancelled())
                    break;
                if(entry.getNormalizedPath() != null && !entry.getNormalizedPath().equals("")) {
                    File docFile = new File();

                    String oldParent = entry.getParent().getNormalizedPath();
                    Drive.Files files = getDriveService().files();
                    Drive.Files.Update request = files.update(entry.getNormalizedPath(), docFile).setAddParents(newParent.getNormalizedPath()).setRemoveParents(oldParent);
                    request.setSupportsAllDrives(true);
                    docFile = request.execute();
                }
            }
        }
        catch(UserRecoverableAuthIOException uioe) {
            startAuthIntent(uioe.getIntent());
            return new OperationResult(false, uioe);
        }
        catch (Exception e) {
            return new OperationResult(false, e);
        }
        return new OperationResult(true);
    }

    /**
     * Returns a thumbnail bitmap for the entry and skips audio files. A thumbnail already cached
     * at the local thumbnail path is decoded directly. Otherwise the entry's thumbnail link is
     * downloaded into that path through the Drive request factory, which sends the account's
     * credential, and then decoded; any failure is logged and returns success false.
     */
    @Override
    public OperationResult getFileInfo(FileEntry entry) {
        if (MediaTypes.isAudio(entry.getName())) {
            return new OperationResult(false);
        }
        try {
            FileEntry thumbnailFile = FileSystemFactory.toThumbnailPath(entry, store);
            if (new java.io.File(thumbnailFile.getNormalizedPath()).exists()) {
                Bitmap bitmap = FileUtils2.decodeBitmapFile(thumbnailFile.getNormalizedPath());
                // A cached file that fails to decode is reported as a failure and is not
                // downloaded again.
                return new OperationResult(bitmap != null, bitmap);

            } else {
                String thumbnailLink = entry.getThumbnail();
                if (thumbnailLink != null) {
                    InputStream is = getDriveService().getRequestFactory().buildGetRequest(new GenericUrl(thumbnailLink)).execute().getContent();
                    if (is != null)
                    {
                        try {
                            // Convert the InputStream to a File.
                            FileOutputStream fos = new FileOutputStream(new java.io.File(thumbnailFile.getNormalizedPath()));
                            try {
                                // Copies in 10 KiB blocks until read returns 0 or -1; the nested
                                // finally blocks close both streams even if writing fails.
                                byte buffer[] = new byte[10240];
                                while(true) {
                                    int c = is.read(buffer);
                                    if(c > 0)
                                        fos.write(buffer, 0, c);
                                    else
                                        break;
                                }
                            }
                            finally {
                                fos.close();
                            }
                        }
                        finally {
                            is.close();
                        }
                    }
                }
                // The file can still be missing here when the entry had no thumbnail link.
                if (new java.io.File(thumbnailFile.getNormalizedPath()).exists()) {
                    Bitmap bitmap =  FileUtils2.decodeBitmapFile(thumbnailFile.getNormalizedPath());

                    if (bitmap != null) {
                        return new OperationResult(true, bitmap);
                    }
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return new OperationResult(false);

    }


}
