/*
 * Implements file storage for a Box account on top of the Box Android SDK. Most operations get a
 * session from getSession, which reads the Box user id stored in the server options. It returns a
 * cached session for that id, or authenticates one and blocks until the SDK callback arrives.
 * Items are addressed by Box id, with the account root at "0", and listings become FileEntry
 * objects through toCloudItem. Operations catch exceptions and report success or failure through
 * OperationResult.
 */
package app.storage;

import app.files.TaskRunner;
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

import android.graphics.Bitmap;

import com.box.androidsdk.content.BoxApiFile;
import com.box.androidsdk.content.BoxApiFolder;
import com.box.androidsdk.content.BoxApiUser;
import com.box.androidsdk.content.BoxException;
import com.box.androidsdk.content.BoxFutureTask;
import com.box.androidsdk.content.auth.BoxAuthentication;
import com.box.androidsdk.content.models.BoxFile;
import com.box.androidsdk.content.models.BoxFolder;
import com.box.androidsdk.content.models.BoxItem;
import com.box.androidsdk.content.models.BoxIteratorItems;
import com.box.androidsdk.content.models.BoxUser;
import com.box.androidsdk.content.requests.BoxResponse;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicReferenceArray;
import org.apache.commons.io.IOUtils;

public class BoxProvider extends AbstractFileService {
    /**
     * Sessions are keyed by Box user id and shared across all provider instances. Entries are
     * added in getSession and removed only in logout.
     */
    private static HashMap sessions = new HashMap();

    /**
     * Gives package code access to the private getSession, as the download-URL task in deleteFile
     * needs. The call can block while authenticating and returns null when no session is
     * available.
     */
    static com.box.androidsdk.content.models.BoxSession sessionOf(final BoxProvider provider) {
        return provider.getSession();
    }

    /**
     * Returns the shared map itself, so code that changes it should lock on it the way this class
     * does.
     */
    static HashMap sessionCache() {
        return sessions;
    }

    static {
        // Runs once when the class loads, so the SDK client id, secret and redirect URL are set
        // before any session is created.
        com.box.androidsdk.content.BoxConfig.CLIENT_ID = AppConstants.apiKey;
        com.box.androidsdk.content.BoxConfig.CLIENT_SECRET = AppConstants.apiSecret;
        com.box.androidsdk.content.BoxConfig.REDIRECT_URL = AppConstants.websiteUrl;
    }

    /**
     * Maps a Box item to a FileEntry whose path is the Box id. Only the types "folder" and "file"
     * are kept. A null item, any other type, or an exception while reading fields (for example a
     * missing modified date) yields null, and callers skip null entries.
     */
    private FileEntry toCloudItem(final com.box.androidsdk.content.models.BoxItem boxItem) {
        if (boxItem == null) {
            return null;
        }
        FileEntry cloudItem = null;
        try {
            cloudItem = new FileEntry();
            cloudItem.setProtocolType(ProtocolType.ProtocolTypeBox);
            cloudItem.setName(boxItem.getName());
            cloudItem.setPath(boxItem.getId());

            if ("folder".equalsIgnoreCase(boxItem.getType())) {
                cloudItem.setFolder(true);
            } else if ("file".equalsIgnoreCase(boxItem.getType())) {
                cloudItem.setFolder(false);
            } else {
                cloudItem = null;
            }

            if (cloudItem != null) {
                // Size is copied only when the response carries one; otherwise the entry's size is
                // left untouched.
                cloudItem.setLastModified(boxItem.getModifiedAt().getTime());
                if (boxItem.getSize() != null) {
                    cloudItem.setSize(boxItem.getSize().longValue());
                }
                cloudItem.setServerId(store.getUuid());
            }
        } catch (Exception e) {
            cloudItem = null;
        }
        return cloudItem;
    }

    // Returns the cached session of the stored user, authenticating it first and blocking until done.
    private com.box.androidsdk.content.models.BoxSession getSession() {
        // The session constructor needs a context, so the main activity is used when the provider
        // has none.
        if (context == null) {
            context = AppConstants.mainActivity;
        }

        // The user id is written into the options by login; a server without it gets no session
        // and null is returned.
        String userId = (String) (this.store.getOptions().get("BOX_USER_ID_KEY"));
        if (userId == null) {
            return null;
        }

        synchronized (sessions) {
            // A cached session is returned as is, without authenticating again.
            if (sessions.containsKey(userId)) {
                return (com.box.androidsdk.content.models.BoxSession) sessions.get(userId);
            }
        }

        // The caller blocks on this lock until the completion callback stores the session and
        // calls notifyAll, at most one minute, so a callback that never comes cannot hang it.
        final Object o = new Object();
        synchronized (o) {
            com.box.androidsdk.content.models.BoxSession session = new com.box.androidsdk.content.models.BoxSession(context, userId);
            // On success the callback caches the session from the response under the user id; that
            // session replaces the one built here.
            session.authenticate(AppConstants.mainActivity, new BoxFutureTask.OnCompletedListener() {
                @Override
                public void onCompleted(BoxResponse boxResponse) {
                    try {
                        if (boxResponse != null && boxResponse.isSuccess() && boxResponse.getResult() != null) {
                            com.box.androidsdk.content.models.BoxSession session = (com.box.androidsdk.content.models.BoxSession) (boxResponse.getResult());
                            if (session != null) {
                                synchronized (sessions) {
                                    sessions.put(userId, session);
                                }
                            }
                        }
                    } catch (Exception e) {
                    } finally {
                        // notifyAll runs in finally, so the waiting caller wakes even when the
                        // response failed or processing threw.
                        synchronized (o) {
                            o.notifyAll();
                        }
                    }
                }
            });
            try {
                // wait releases the lock on o, which lets the callback enter its own synchronized
                // block on o. Because the caller already holds that lock when authenticate is
                // called, a callback that finishes at once still cannot notify before the caller
                // is waiting.
                o.wait(60000);
            } catch (InterruptedException e) {
            }
        }
        // After a timeout or failed authentication nothing was stored, so this lookup returns
        // null.
        synchronized (sessions) {
            return (com.box.androidsdk.content.models.BoxSession) sessions.get(userId);
        }
    }

    /**
     * Starts interactive sign-in for an account not known yet, so the session has no user id. The
     * method returns at once and all work happens in the callback: on success it saves a
     * ServerConnection for the account and notifies the main activity, and on failure it shows an
     * alert.
     */
    public void login() {
        if (context == null) {
            context = AppConstants.mainActivity;
        }

        com.box.androidsdk.content.models.BoxSession session = new com.box.androidsdk.content.models.BoxSession(context, null);
        session.authenticate(context, new BoxFutureTask.OnCompletedListener() {
            @Override
            public void onCompleted(final BoxResponse boxResponse) {
                if (boxResponse != null && boxResponse.isSuccess()) {
                    MediaTypes.logDebug("Box login succ");
                    // Wait until the session reports its user id
                    int tryTimes = 20;
                    // Polls every 500 ms, at most 20 times (about 10 seconds), until the result
                    // session reports a user id. An interrupt ends the wait early.
                    while ((boxResponse.getResult() == null || ((com.box.androidsdk.content.models.BoxSession) (boxResponse.getResult())).getUserId() == null) && tryTimes > 0) {
                        try {
                            Thread.sleep(500);
                        } catch (InterruptedException e) {
                            break;
                        }
                        tryTimes--;
                    }

                    if (store == null) {
                        store = new ServerConnection();
                    }

                    try {
                        com.box.androidsdk.content.models.BoxSession session = (com.box.androidsdk.content.models.BoxSession) (boxResponse.getResult());
                        String userId = ((com.box.androidsdk.content.models.BoxSession) (boxResponse.getResult())).getUserId();
                        BoxApiUser user = new BoxApiUser(session);
                        // Asks Box for the current user; when the user or its login is missing,
                        // the user id is used as the account name.
                        BoxUser currentUser = user.getCurrentUserInfoRequest().send();
                        String accountName = null;
                        if (currentUser == null || currentUser.getLogin() == null) {
                            accountName = userId;
                        } else {
                            accountName = currentUser.getLogin();
                        }

                        // Reuses the provider's own store object, so its protocol, uuid, name and
                        // options are overwritten with the new account's values.
                        ServerConnection profile = store;
                        profile.setProtocolType(ProtocolType.ProtocolTypeBox);
                        // The server is saved only with a non-empty account name and auth info
                        // present, and each save gets a fresh random uuid.
                        if (!MediaTypes.isEmpty(accountName)
                                && session.getAuthInfo() != null) {
                            profile.setUuid(UUID.randomUUID().toString());
                            profile.setName(accountName);
                            profile.getOptions().put("BOX_USER_ID_KEY", userId);
                            ServerStore.saveServer(profile);
                            TaskRunner.executeSimple(() -> { AppConstants.mainActivity.onServerAdded(); });
                        }
                    } catch (Exception e) {
                        MediaTypes.logException(e);
                        TaskRunner.executeSimple(() -> { MediaTypes.showAlertText(AppConstants.mainActivity, "Error", "Failed to signed in Box.\n" + e.getMessage()); });
                    }
                } else {
                    TaskRunner.executeSimple(() -> { MediaTypes.showAlertText(AppConstants.mainActivity, "Error", "Failed to sign in Box"); });
                }
            }
        });
    }

    /**
     * Removes the cached session for the profile's user id and logs it out through the SDK. A user
     * with no cached session gets no SDK logout, and any exception is ignored. The provider's
     * store is also replaced by the profile.
     */
    public void logout(ServerConnection profile) {
        try {
            store = profile;
            String userId = (String) (profile.getOptions().get("BOX_USER_ID_KEY"));
            com.box.androidsdk.content.models.BoxSession session;
            synchronized (sessions) {
                session = (com.box.androidsdk.content.models.BoxSession) sessions.get(userId);
                sessions.remove(userId);
            }
            if (session != null) {
                BoxAuthentication authentication = BoxAuthentication.getInstance();
                authentication.logout(session);
            }
        } catch (Exception e) {
        }
    }

    @Override
    public OperationResult getInfo(FileEntry parent) {
        try {
            List<FileEntry> cloudItems = new ArrayList<FileEntry>();
            BoxApiFolder api = new com.box.androidsdk.content.BoxApiFolder(getSession());

            // The requested fields must keep modified_at, because toCloudItem returns null when
            // the modified date cannot be read.
            for (com.box.androidsdk.content.models.BoxItem item : api.getItemsRequest(parent.getNormalizedPath())
                    .setFields("size,name,modified_at")
                    .send()) {
                if (cancelled) {
                    break;
                }

                FileEntry cloudItem = toCloudItem(item);
                if (cloudItem != null) {
                    cloudItems.add(cloudItem);
                }
            }

            // Links each entry to parent and sets the protocol and server id on it, matching what
            // toCloudItem already set.
            for (FileEntry cloudItem : cloudItems) {
                cloudItem.setProtocolType(ProtocolType.ProtocolTypeBox);
                cloudItem.setServerId(store.getUuid());
                cloudItem.setParent(parent);
            }
            return new OperationResult(true, cloudItems);
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
    }

    @Override
    public OperationResult searchFiles(FileEntry parent, String filter, Set filters, FileSystem.FileCallback callback) {
        try {
            List<FileEntry> cloudItems = new ArrayList<FileEntry>();
            com.box.androidsdk.content.BoxApiSearch api = new com.box.androidsdk.content.BoxApiSearch(getSession());
            BoxIteratorItems items = (BoxIteratorItems) api.getSearchRequest(filter)
                    .setOffset(0)
                    .setLimit(200).send();

            for (BoxItem item : items.getEntries()) {
                if (cancelled) {
                    break;
                }

                FileEntry cloudItem = toCloudItem(item);
                if (cloudItem != null) {
                    cloudItems.add(cloudItem);
                }
            }

            if (callback != null) {
                callback.onResults(cloudItems);
            }
            // The success result carries no data: the found items reach the caller only through
            // callback, so with a null callback they are dropped.
            return new OperationResult();
        } catch (Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false);
        }
    }

    @Override
    public OperationResult createFolder2(FileEntry parent, String name) {
        try {
            BoxApiFile api = new BoxApiFile(getSession());
            InputStream inputStream = new ByteArrayInputStream(new byte[0]);
            BoxFile file = api.getUploadRequest(inputStream, name, parent.getNormalizedPath())
                    .setFileName(name)
                    .send();
            return new OperationResult();
        } catch (Exception e) {
            MediaTypes.logDebug("createnewfile:" + e.toString());
            return new OperationResult(false);
        }
    }

    @Override
    public OperationResult copyFile(FileEntry src, FileEntry target, ProgressListener2 uploadProgressListener) {
        try {
            BoxApiFile api = new BoxApiFile(getSession());
            File file = new File(target.getNormalizedPath());
            com.box.androidsdk.content.requests.BoxRequestsFile.DownloadFile request = (com.box.androidsdk.content.requests.BoxRequestsFile.DownloadFile) api.getDownloadRequest(FileHelper.createOutputStream(file), src.getNormalizedPath())
                    .setProgressListener(new com.box.androidsdk.content.listeners.ProgressListener() {
                        @Override
                        public void onProgressChanged(long delta, long progress) {
                            if (uploadProgressListener != null) {
                                uploadProgressListener.onProgress(delta, progress);
                            }
                        }
                    });
            request.send();
            // A failure to set the time is only logged, and the download still reports success.
            try {
                if (file.exists()) {
                    file.setLastModified(src.getLastModified());
                }
            } catch (Exception ex) {
                MediaTypes.logException(ex);
            }
            return new OperationResult(true);
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
    }

    /**
     * Creates a folder named name under parent. The result is a clone of parent whose path becomes
     * the new folder id, with the new name and parent as its own. On failure the clone keeps the
     * parent's id.
     */
    @Override
    public OperationResult renameFile(FileEntry parent, String name) {
        // The clone is made before the request, so the failure result can still carry an entry
        // that holds the parent's id.
        FileEntry item = parent.clone();
        try {
            BoxApiFolder api = new BoxApiFolder(getSession());

            BoxFolder folder = api.getCreateRequest(parent.getNormalizedPath(), name).send();
            item.setPath(folder.getId());
            item.setName(name);
            item.setParent(parent);
        } catch (Exception e) {
            return new OperationResult(false, item, null);
        }
        return new OperationResult(item);
    }

    @Override
    public OperationResult deleteFile(FileEntry parent) {
        OperationResult result = null;
        try {
            if (!MediaTypes.isEmpty(parent.getAlternateId())) {
                return new OperationResult(true, parent.getAlternateId());
            } else {
                // urls[0] marks completion, urls[1] receives the redirect location of the download
                final AtomicReferenceArray<String> urls = new AtomicReferenceArray<String>(2);
                // The task asks Box for the file's download URL, then requests it with the
                // session's bearer token and redirects turned off, so that the Location header of
                // a 302 answer is read instead of followed.
                TaskRunner.execute(new TaskRunner.Task() {
                    @Override
                    public void run() {
                        HttpURLConnection con = null;
                        try {
                            BoxDownloadUrlApi api = new BoxDownloadUrlApi(BoxProvider.this, BoxProvider.sessionOf(BoxProvider.this));
                            // If this info request or any later step throws, the catch leaves
                            // urls[1] null and the caller reports failure.
                            BoxFile boxFile = api.getInfoRequest(parent.getNormalizedPath()).send();

                            String url = BoxDownloadUrlApi.resolveDownloadUrl(api, parent.getNormalizedPath());

                            URL url2 = new URL(url);
                            con = (HttpURLConnection) url2.openConnection();
                            con.setRequestMethod("GET");
                            com.box.androidsdk.content.models.BoxSession session = BoxProvider.sessionOf(BoxProvider.this);
                            con.setRequestProperty("Authorization", String.format("Bearer %s", session.getAuthInfo().accessToken()));
                            con.setConnectTimeout(3000);
                            con.setReadTimeout(3000);
                            con.setInstanceFollowRedirects(false);

                            // Any status other than 302, or a 302 without a Location header,
                            // leaves urls[1] null.
                            if (con.getResponseCode() == 302) {
                                List<String> rst = con.getHeaderFields().get("Location");
                                if (rst != null && rst.size() >= 1) {
                                    urls.set(1, rst.get(0));
                                }
                            }
                        } catch (Exception e) {
                            urls.set(1, null);
                        } finally {
                            if (con != null) {
                                con.disconnect();
                            }
                            // Set in finally, so the polling loop sees completion on every path,
                            // success or error.
                            urls.set(0, "done");
                        }
                    }
                });

                // Polls every 200 ms, at most 30 times (about 6 seconds). After the last try,
                // urls[1] is read as it stands even if the task has not finished.
                int tryTimes = 30;
                while ((urls.get(0) == null) && tryTimes > 0) {
                    tryTimes--;
                    Thread.sleep(200);
                }
                // An empty or missing location gives a failed result. A found one is stored on
                // parent, so later calls return it without the network.
                if (MediaTypes.isEmpty(urls.get(1))) {
                    MediaTypes.logDebug("Failed to get Box stream url");
                    result = new OperationResult(false, new Exception("Failed to get stream url"));
                } else {
                    parent.setAlternateId(urls.get(1));
                    result = new OperationResult(true, urls.get(1));
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
            result = new OperationResult(false, e);
        }
        return result;
    }

    @Override
    public OperationResult getRoot() {
        FileEntry myRootItem = new FileEntry();
        myRootItem.setProtocolType(ProtocolType.ProtocolTypeBox);
        myRootItem.setPath("0");
        myRootItem.setName("Box");
        myRootItem.setFolder(true);
        myRootItem.setServerId(store.getUuid());
        return new OperationResult(true, myRootItem);
    }

    @Override
    public OperationResult createFile(FileEntry parent, String name) {
        try {
            if (parent.isFolder()) {
                BoxApiFolder api = new BoxApiFolder(getSession());
                BoxFolder folder = api.getUpdateRequest(parent.getNormalizedPath())
                        .setName(name)
                        .send();

                parent.setPath(folder.getId());
            } else {
                BoxApiFile api = new BoxApiFile(getSession());
                BoxFile file = api.getUpdateRequest(parent.getNormalizedPath())
                        .setName(name)
                        .send();

                parent.setPath(file.getId());
            }
            return new OperationResult();
        } catch (Exception e) {
            return new OperationResult(false, e);
        }

    }

    @Override
    public OperationResult getInfoList(List fileList) {
        try {
            for (FileEntry cloudItem : (List<FileEntry>) fileList) {
                if (cloudItem.isFolder()) {
                    BoxApiFolder api = new BoxApiFolder(getSession());
                    api.getDeleteRequest(cloudItem.getNormalizedPath())
                            .setRecursive(true)
                            .send();
                } else {
                    BoxApiFile api = new BoxApiFile(getSession());
                    api.getDeleteRequest(cloudItem.getNormalizedPath())
                            .send();
                }
            }
            return new OperationResult();
        } catch (Exception e) {
        }
        return new OperationResult(false);
    }

    @Override
    public OperationResult listChildren(List tarFileList, FileEntry sourceFile) {
        try {
            for (FileEntry child : (List<FileEntry>) tarFileList) {
                if (child.isFolder()) {
                    BoxApiFolder folderApi = new BoxApiFolder(getSession());
                    BoxFolder folder = folderApi.getUpdateRequest(child.getNormalizedPath())
                            .setParentId(sourceFile.getNormalizedPath())
                            .send();
                    child.setPath(folder.getId());
                } else {
                    BoxApiFile boxApiFile = new BoxApiFile(getSession());
                    BoxFile file = boxApiFile.getUpdateRequest(child.getNormalizedPath())
                            .setParentId(sourceFile.getNormalizedPath())
                            .send();
                    child.setPath(file.getId());
                }
            }
            return new OperationResult();
        } catch (Exception e) {
        }
        return new OperationResult(false);
    }

    @Override
    public OperationResult getFileInfo(FileEntry parent) {

        try {
            FileEntry thumbPath = FileSystemFactory.toThumbnailPath(parent, store);
            BoxApiFile api = new BoxApiFile(getSession());
            File target = new File(thumbPath.getNormalizedPath());
            // Removes any earlier thumbnail at that path and creates an empty file, so the
            // download writes into a fresh target.
            if (target.exists()) {
                FileHelper.deleteRecursively(target);
            }

            target.createNewFile();
            api.getDownloadThumbnailRequest(target, parent.getNormalizedPath())
                    .setMaxHeight(256)
                    .setMaxWidth(256)
                    .send();

            if ((new File(thumbPath.getNormalizedPath())).exists()) {
                Bitmap bmp = FileUtils2.decodeBitmapFile(thumbPath.getNormalizedPath());
                if (bmp != null) {
                    return new OperationResult(true, bmp);
                }
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return new OperationResult(false);
    }

    /**
     * Per-instance flag that limits the name-conflict retry in moveFileWithListener to one extra
     * attempt. Every exit clears it except the path that starts the retry.
     */
    private boolean uploadRetried = false;
    @Override
    public OperationResult moveFileWithListener(FileEntry source, FileEntry dest, ProgressListener2 listener) {
        BufferedInputStream opened = null;
        try {
            File file = new File(source.getNormalizedPath());
            BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
            opened = stream;
            FileEntry fileWithNewPath = dest.clone();
            fileWithNewPath.setName(source.getName());
            fileWithNewPath.setParent(dest);
            fileWithNewPath.setFolder(false);
            fileWithNewPath.setLastModified(source.getLastModified());

            BoxApiFile api = new BoxApiFile(this.getSession());
            if (source.getThumbnailUrl() != null) {
                BoxFile boxFile = api.getUploadNewVersionRequest(stream, source.getThumbnailUrl())
                        .setModifiedDate(new Date(source.getLastModified()))
                        .setProgressListener(new com.box.androidsdk.content.listeners.ProgressListener() {
                            @Override
                            public void onProgressChanged(long numBytes, long totalBytes) {
                                // Closing the stream on cancel makes the SDK's next read from it
                                // throw, so the request ends in one of the catch blocks below.
                                if (BoxProvider.this.isCancelled()) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                    }
                                } else if (listener != null) {
                                    listener.onProgress(numBytes, totalBytes);
                                }
                            }
                        }).send();

                fileWithNewPath.setPath(boxFile.getId());

            } else {
                BoxFile newFile = api.getUploadRequest(stream, fileWithNewPath.getName(), dest.getNormalizedPath())
                        .setFileName(fileWithNewPath.getName())
                        .setModifiedDate(new Date(source.getLastModified()))
                        .setProgressListener(new com.box.androidsdk.content.listeners.ProgressListener() {
                            @Override
                            public void onProgressChanged(long numBytes, long totalBytes) {
                                if (BoxProvider.this.isCancelled()) {
                                    try {
                                        stream.close();
                                    } catch (IOException e) {
                                    }
                                } else if (listener != null) {
                                    listener.onProgress(numBytes, totalBytes);
                                }
                            }
                        }).send();
                fileWithNewPath.setPath(newFile.getId());
            }
            // Cleared on success, so a later upload may use its own retry.
            uploadRetried = false;
            return new OperationResult(true, fileWithNewPath);
        } catch (BoxException e) {
            // A failure during the retry gives up with a plain failed result.
            if (uploadRetried) {
                uploadRetried = false;
                return new OperationResult(false);
            }
            uploadRetried = true;
            // Name conflict: look up the existing file and retry once as a new version of it
            if (e.getResponseCode() == 409) {
                try {
                    // Lists dest and takes the Box id of a child whose name equals source's name.
                    // Example: uploading a.txt into a folder that already holds a.txt gets 409,
                    // this lookup puts the existing file's id into source's thumbnail url, and the
                    // recursive call uploads a new version of it. With no match the retry repeats
                    // the plain upload.
                    OperationResult fnr = getInfo(dest);
                    for (int i = 0; i < ((List) fnr.data).size(); i++) {
                        if (source.getName().equals(((List<FileEntry>) fnr.data).get(i).getName())) {
                            source.setThumbnailUrl(((List<FileEntry>) fnr.data).get(i).getNormalizedPath());
                        }
                    }
                } catch (Exception ex) {
                }
                return moveFileWithListener(source, dest, listener);
            } else {
                uploadRetried = false;
                return new OperationResult(false, e);
            }
        } catch (Exception e) {
            uploadRetried = false;
            return new OperationResult(false, e);
        } finally {
            // Closes the stream this call opened on every path; the recursive retry opens and
            // closes its own stream.
            IOUtils.closeQuietly(opened);
        }
    }
}
