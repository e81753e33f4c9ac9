/*
 * Connects the file browser to a OneDrive account through Microsoft Graph, with MSAL supplying the
 * access tokens. A static MSAL application (accountApp) must exist before signIn or silentSignIn
 * can do anything; until then, both only start its creation. The Graph client is built lazily and
 * uses this object as its authentication provider, so every Graph request passes through
 * authenticateRequest, which tries a silent token first and then falls back to interactive
 * sign-in. Operations turn a FileEntry into an item request with getItemRequest, turn returned
 * DriveItems into entries with toFileItem, and follow next-page builders until none remain or
 * cancelled is set. Non-empty uploads use an upload session and chunked PUTs sent through OkHttp.
 */
package app.storage;

import app.files.FileUtils2;
import app.files.TaskRunner;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;

import app.model2.AppConstants;
import app.model2.DrawableIds2;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;

import app.storage2.ServerStore;

import app.util.MediaTypes;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import android.graphics.Bitmap;
import android.net.Uri;

import com.google.gson.JsonElement;
import com.microsoft.graph.authentication.IAuthenticationProvider;
import com.microsoft.graph.concurrency.ICallback;
import com.microsoft.graph.concurrency.IProgressCallback;
import com.microsoft.graph.core.ClientException;
import com.microsoft.graph.http.IBaseCollectionPage;
import com.microsoft.graph.http.IHttpRequest;
import com.microsoft.graph.models.extensions.DriveItem;
import com.microsoft.graph.models.extensions.DriveItemUploadableProperties;
import com.microsoft.graph.models.extensions.Entity;
import com.microsoft.graph.models.extensions.FileSystemInfo;
import com.microsoft.graph.models.extensions.Folder;
import com.microsoft.graph.models.extensions.IGraphServiceClient;
import com.microsoft.graph.models.extensions.ItemReference;
import com.microsoft.graph.models.extensions.Thumbnail;
import com.microsoft.graph.models.extensions.ThumbnailSet;
import com.microsoft.graph.models.extensions.UploadSession;
import com.microsoft.graph.options.Option;
import com.microsoft.graph.options.QueryOption;
import com.microsoft.graph.requests.extensions.GraphServiceClient;
import com.microsoft.graph.requests.extensions.IDriveItemCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemCreateUploadSessionRequest;
import com.microsoft.graph.requests.extensions.IDriveItemCreateUploadSessionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveItemSearchCollectionRequestBuilder;
import com.microsoft.graph.requests.extensions.IDriveSharedWithMeCollectionRequestBuilder;
import com.microsoft.identity.client.AuthenticationCallback;
import com.microsoft.identity.client.IAccount;
import com.microsoft.identity.client.IAuthenticationResult;
import com.microsoft.identity.client.IMultipleAccountPublicClientApplication;
import com.microsoft.identity.client.IPublicClientApplication;
import com.microsoft.identity.client.PublicClientApplication;
import com.microsoft.identity.client.exception.MsalException;
import com.alrinex.fileexplorer.ads.PurchaseHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import org.json.JSONObject;

/**
 * The token and the Graph client belong to each instance, while the MSAL application is static and
 * shared by every instance.
 */
public class OneDriveStorage extends AbstractFileService implements IAuthenticationProvider {

    /**
     * Static accessors for the private token; the anonymous callback in signIn uses them to write
     * this instance's token and read it back.
     */
    static String getAccessToken2(OneDriveStorage oneDriveStorage) {
        return oneDriveStorage.accessToken;
    }

    static void setAccessToken(OneDriveStorage oneDriveStorage, String str) {
        oneDriveStorage.accessToken = str;
    }

    /**
     * The creation listener in createAccountApp calls this; on error it stores null, so the next
     * sign-in attempt starts creation again.
     */
    static void setAccountApp(IMultipleAccountPublicClientApplication application) {
        OneDriveStorage.accountApp = application;
    }

    /**
     * Stays null until MSAL reports that the application was created; signIn, silentSignIn and
     * logout all depend on it.
     */
    private static IMultipleAccountPublicClientApplication accountApp;
    /**
     * The same scopes are requested in both the interactive and the silent flow.
     */
    private final String[] scopes = new String[]{"User.Read", "Files.ReadWrite"};
    /**
     * An empty string means "no token"; authenticateRequest tests only for emptiness, not for
     * expiry.
     */
    private String accessToken = "";
    /**
     * Cached by getGraphClient once a OneDrive client has been built.
     */
    private IGraphServiceClient graphClient = null;

    /**
     * System property that replaces the Graph service root (default https://graph.microsoft.com/v1.0),
     * e.g. "http://127.0.0.1:8080/v1.0" for a local stand-in.
     */
    public static final String GRAPH_URL_PROPERTY = "app.graph_url";

    /**
     * interactive login
     */
    private void signIn() {
        // If the application does not exist yet, creation is only started asynchronously and this
        // call does not sign in; a later call is needed after the listener has stored the
        // application.
        IMultipleAccountPublicClientApplication ra = accountApp;
        if (ra == null) {
            createAccountApp();
        } else {
            // Clearing the token first makes authenticateRequest treat this instance as signed out
            // until onSuccess stores the new one.
            accessToken = "";

            // Shows the interactive login from the main activity; the result arrives only through
            // one of the three callbacks below.
            ra.acquireToken(AppConstants.mainActivity, scopes, new AuthenticationCallback() {
                @Override
                public void onError(MsalException exception) {
                    MediaTypes.logException(exception);
                    MediaTypes.showAlertText(AppConstants.mainActivity, "Error", "Failed to sign in OneDrive");
                }

                @Override
                public void onCancel() {
                    MediaTypes.logDebug("OneDrive login cancelled");
                }

                @Override
                public void onSuccess(final IAuthenticationResult result) {
                    // A first-time connection has no store yet, so one is created here with a
                    // random UUID.
                    if (store == null) {
                        store = new ServerConnection();
                        store.setUuid(UUID.randomUUID().toString());
                    }

                    store.setProtocolType(ProtocolType.ProtocolTypeOneDrive);
                    final IAccount account = result.getAccount();
                    final String email = account.getUsername();
                    final String userId = account.getId();
                    final Date expires = result.getExpiresOn();
                    final String tenantId = result.getTenantId();
                    setAccessToken(OneDriveStorage.this, result.getAccessToken());
                    // The token is always kept in memory, but the connection is saved only when
                    // the account reports a username, because the email is the key silentSignIn
                    // and logout later use to find the account.
                    if (!MediaTypes.isEmpty(email)) {
                        // A new connection got a fresh UUID above; a saved one keeps its own.
                        store.setProtocolType(ProtocolType.ProtocolTypeOneDrive);
                        store.setName(email);
                        store.getOptions().put("ONEDRIVE_ACCESS_TOKEN_KEY", getAccessToken2(OneDriveStorage.this));
                        store.getOptions().put("ONEDRIVE_USER_ID_KEY", userId);
                        store.getOptions().put("ONEDRIVE_EMAIL_KEY", email);
                        if (tenantId != null) {
                            store.getOptions().put("ONEDRIVE_TENANT_ID_KEY", tenantId);
                        }
                        // Expiry is stored as epoch milliseconds in decimal text, e.g.
                        // 1700000000000 becomes "1700000000000".
                        final long expiresAt = expires.getTime();
                        store.getOptions().put("ONEDRIVE_EXPIRES_KEY", Long.toString(expiresAt));
                        // The save comes before the reload is queued, so the reloaded list
                        // includes this connection.
                        ServerStore.saveServer(store);
                        TaskRunner.executeSimple(() -> AppConstants.mainActivity.reloadServers());
                    }
                }
            });
        }
    }

    /**
     * silent login
     */
    private void silentSignIn() {
        // Same rule as in signIn: with no application yet, only its creation is started and no
        // token is obtained.
        if (accountApp == null) {
            createAccountApp();
            return;
        }
        try {
            // A null store or a missing email ends here without a token, because the
            // NullPointerException or the null check skips the lookup; any failure is logged and
            // accessToken stays as it was.
            final String email = (String) store.getOptions().get("ONEDRIVE_EMAIL_KEY");
            if (email != null) {
                final IAccount account = accountApp.getAccount(email);
                if (account != null) {
                    // The authority passed to the silent request is the default one from the MSAL
                    // configuration.
                    final String authority = accountApp.getConfiguration().getDefaultAuthority().getAuthorityURL().toString();

                    // This is the blocking form of the silent request, so the calling thread waits
                    // until a token is returned or an exception is thrown.
                    IAuthenticationResult result = accountApp.acquireTokenSilent(scopes, account, authority);
                    accessToken = result.getAccessToken();
                }
            }
        } catch (Exception e1) {
            MediaTypes.logException(e1);
        }
    }

    /**
     * lazily creates the Graph client for a OneDrive server
     */
    private IGraphServiceClient getGraphClient() {
        // After the first successful build, every call returns the same client.
        if (graphClient != null) {
            return graphClient;
        }
        if (store != null) {
            try {
                final ProtocolType protocolType = store.getProtocolType();
                // A store of any other protocol makes this method return null.
                if (protocolType == ProtocolType.ProtocolTypeOneDrive) {
                    graphClient = GraphServiceClient
                            .builder()
                            .authenticationProvider(this)
                            .buildClient();
                    // The system property replaces the service root after the build, so every
                    // request from this client goes to that root.
                    String graphUrl = System.getProperty(GRAPH_URL_PROPERTY);
                    if (graphUrl != null) {
                        graphClient.setServiceRoot(graphUrl);
                    }
                    return graphClient;
                }
            } catch (Exception e2) {
                MediaTypes.logException(e2);
                // When building fails, an empty client subclass is returned and not cached, so the
                // next call tries the build again.
                return new GraphServiceClient() {

                };
            }
        }
        return null;
    }

    public static void createAccountApp() {
        final PurchaseHelper purchaseHelper = new PurchaseHelper(AppConstants.mainActivity);
        // The resource id passed to MSAL as its configuration depends on whether the paid version
        // is active.
        int newAppId = DrawableIds2.drawableA;
        if (purchaseHelper.isPaidVersion()) {
            newAppId = DrawableIds2.drawableB;
        }
        try {
            // Creation is asynchronous: accountApp stays null until onCreated runs, so calls made
            // before then still see null.
            if (OneDriveStorage.accountApp == null) {
                PublicClientApplication.createMultipleAccountPublicClientApplication(AppConstants.mainActivity, newAppId, new IPublicClientApplication.IMultipleAccountApplicationCreatedListener() {
                    @Override
                    public void onCreated(IMultipleAccountPublicClientApplication application) {
                        OneDriveStorage.setAccountApp(application);
                    }

                    @Override
                    public void onError(MsalException exception) {
                        OneDriveStorage.setAccountApp(null);
                    }

                });
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

    /**
     * get request item
     */
    private IDriveItemRequestBuilder getItemRequest(final FileEntry fileItem) {
        // The path "root" maps to the signed-in user's drive root. Entries whose permissions field
        // holds a drive id, set by toFileItem for shared items, are looked up in that drive. All
        // others are looked up by item id in the user's own drive.
        if (fileItem.getNormalizedPath().equals("root")) {
            return getGraphClient().me().drive().root();
        } else {
            final String permissions = fileItem.getPermissions();
            if (permissions != null) {
                return getGraphClient().drives(permissions).items(fileItem.getNormalizedPath());
            } else {
                return getGraphClient().me().drive().items(fileItem.getNormalizedPath());
            }
        }
    }

    /**
     * convert a drive item to a file entry
     */
    private FileEntry toFileItem(final DriveItem driveItem) {
        // Shared items (remoteItem set) always become folders, take their drive id from the remote
        // parent reference and use the remote id as path, so getItemRequest later targets the
        // other drive. Items with neither a folder nor a file facet, and any item whose conversion
        // throws, give null.
        if (driveItem == null) {
            return null;
        }
        FileEntry fileItem = new FileEntry();
        fileItem.setProtocolType(ProtocolType.ProtocolTypeOneDrive);
        fileItem.setServerId(store.getUuid());
        try {
            if (driveItem.remoteItem != null) {
                fileItem.setFolder(true);
                ItemReference itemReference = driveItem.remoteItem.parentReference;
                if (itemReference != null) {
                    fileItem.setPermissions(itemReference.driveId);
                }
                fileItem.setName(driveItem.remoteItem.name);
                fileItem.setPath(driveItem.remoteItem.id);
                FileSystemInfo fileSystemInfo = driveItem.remoteItem.fileSystemInfo;
                if (fileSystemInfo != null) {
                    // Calendar.getTime() gives a Date and getTime() on that gives epoch
                    // milliseconds.
                    fileItem.setLastModified(fileSystemInfo.lastModifiedDateTime.getTime().getTime());
                }
            } else {
                if (driveItem.folder != null) {
                    fileItem.setFolder(true);
                } else if (driveItem.file != null) {
                    fileItem.setFolder(false);
                } else {
                    return null;
                }
                fileItem.setName(driveItem.name);
                fileItem.setPath(driveItem.id);
                fileItem.setLastModified(driveItem.lastModifiedDateTime.getTimeInMillis());
                if (driveItem.size != null) {
                    fileItem.setSize(driveItem.size);
                } else {
                    // A missing size is stored as 0 rather than left unset.
                    fileItem.setSize(0L);
                }
                if (!fileItem.isFolder()) {
                    // For files, the pre-signed download URL from the raw JSON annotation is kept
                    // as alternateId; deleteFile returns this value.
                    final JsonElement element = driveItem.getRawObject().get("@microsoft.graph.downloadUrl");
                    if (element != null) {
                        final String url = element.getAsString();
                        if (!MediaTypes.isEmpty(url)) {
                            fileItem.setAlternateId(url);
                        }
                    }
                }
            }
            return fileItem;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * get items
     */
    private List toFileItems(final IBaseCollectionPage collectionPage, final FileEntry parent) {
        // A null page or a page with no items gives an empty list, not null.
        if (collectionPage == null || collectionPage.getCurrentPage() == null) {
            return new ArrayList();
        }
        List fileItems = new ArrayList();
        List driveItems = collectionPage.getCurrentPage();
        for (int i = 0; i < driveItems.size(); i++) {
            FileEntry fileItem = toFileItem((DriveItem) driveItems.get(i));
            if (fileItem != null) {
                // Children inherit the parent's drive id, overriding the value toFileItem set, so
                // entries listed inside a shared drive keep being addressed in that drive.
                if (parent.getPermissions() != null) {
                    fileItem.setPermissions(parent.getPermissions());
                }
                fileItem.setParent(parent);
                fileItems.add(fileItem);
            }
        }
        return fileItems;
    }

    /**
     * login
     */
    public void login() {
        // Only starts the interactive flow; the token and the saved connection arrive later
        // through the signIn callback.
        signIn();
    }

    /**
     * logout
     */
    public void logout(final ServerConnection store) {
        // Running operations are cancelled before the account lookup, so they stop even when
        // removal fails.
        cancel();
        try {
            // If accountApp is null or the lookup fails, the exception is swallowed. Running
            // operations are still cancelled.
            final String email = (String) store.getOptions().get("ONEDRIVE_EMAIL_KEY");
            if (email != null) {
                // Removes the account from the MSAL cache; the saved connection itself is not
                // changed here.
                final IAccount account = accountApp.getAccount(email);
                if (account != null) {
                    accountApp.removeAccount(account);
                }
            }
        } catch (Exception e) {

        }
    }

    @Override
    public OperationResult getInfo(final FileEntry fileItem) {
        try {
            List items = new ArrayList();
            // Listing the root adds a synthetic folder with the special path first. Opening that
            // folder takes the sharedWithMe branch below, while the root itself still gets its
            // real children from the else branch.
            if (fileItem.getNormalizedPath().equals("root")) {
                long lastModified = new Date().getTime();
                FileEntry sharedFile = new FileEntry();
                sharedFile.setPath("SharedWithMe1122");
                sharedFile.setName(context.getString(StringIds.sharedWithMe));
                sharedFile.setLastModified(lastModified);
                sharedFile.setFolder(true);
                sharedFile.setProtocolType(ProtocolType.ProtocolTypeOneDrive);
                sharedFile.setServerId(store.getUuid());
                sharedFile.setParent(fileItem);
                items.add(sharedFile);
            }
            if (fileItem.getNormalizedPath().equals("SharedWithMe1122")) {
                IBaseCollectionPage collectionPage = getGraphClient().me().drive().sharedWithMe().buildRequest().get();
                items.addAll(toFileItems(collectionPage, fileItem));
                // Each loop pass fetches a page and then takes its next-page builder. A null
                // builder ends the listing, and a cancel ends it early with a successful result
                // that holds only the items fetched so far.
                IDriveSharedWithMeCollectionRequestBuilder builder = (IDriveSharedWithMeCollectionRequestBuilder) collectionPage.getNextPage();
                while (builder != null && !cancelled) {
                    IBaseCollectionPage collectionPage2 = builder.buildRequest().get();
                    builder = (IDriveSharedWithMeCollectionRequestBuilder) collectionPage2.getNextPage();
                    items.addAll(toFileItems(collectionPage2, fileItem));
                }
            } else {
                // Any folder other than the synthetic one is listed through its own children
                // request, paged the same way.
                IBaseCollectionPage collectionPage3 = getItemRequest(fileItem).children().buildRequest().get();
                items.addAll(toFileItems(collectionPage3, fileItem));
                IDriveItemCollectionRequestBuilder builder2 = (IDriveItemCollectionRequestBuilder) collectionPage3.getNextPage();
                while (builder2 != null && !cancelled) {
                    IBaseCollectionPage collectionPage4 = builder2.buildRequest().get();
                    builder2 = (IDriveItemCollectionRequestBuilder) collectionPage4.getNextPage();
                    items.addAll(toFileItems(collectionPage4, fileItem));
                }
            }
            return new OperationResult(true, items);
        } catch (final Exception e) {
            // Any exception discards the items gathered so far and returns a failure carrying the
            // exception.
            return new OperationResult(false, e);
        }
    }

    @Override
    public void authenticateRequest(IHttpRequest request) {
        // The Graph SDK calls this for every request. With no token, a silent login is tried
        // first. If that also yields none, interactive sign-in is started and this request goes
        // out without an Authorization header.
        if (MediaTypes.isEmpty(accessToken)) {
            silentSignIn();
        }
        if (!MediaTypes.isEmpty(accessToken)) {
            request.addHeader("Authorization", "Bearer " + accessToken);
        } else {
            signIn();
        }
    }

    @Override
    public OperationResult searchFiles(final FileEntry fileItem, String query, Set fileTypes, final FileSystem.FileCallback fileCallback) {
        try {
            try {
                // The search always starts at the user's drive root. Matches are converted without
                // a parent, and items toFileItem rejects are dropped.
                IDriveItemSearchCollectionRequestBuilder requestBuilder = getGraphClient().me().drive().root().search(query);
                while (requestBuilder != null && !cancelled) {
                    List items = new ArrayList();
                    IBaseCollectionPage collectionPage = requestBuilder.buildRequest().get();
                    List driveItems = collectionPage.getCurrentPage();
                    if (driveItems != null) {
                        for (int i = 0; i < driveItems.size(); i++) {
                            FileEntry fileItem2 = toFileItem((DriveItem) driveItems.get(i));
                            if (fileItem2 != null) {
                                items.add(fileItem2);
                            }
                        }
                    }
                    // The callback receives each page's own results.
                    if (items.size() > 0) {
                        // A page whose matches all convert to null does not trigger a callback.
                        fileCallback.onResults(items);
                    }
                    // Paging stops when there is no next page or cancelled is set; a cancel still
                    // returns success.
                    requestBuilder = (IDriveItemSearchCollectionRequestBuilder) collectionPage.getNextPage();
                }
            } catch (Exception e) {
                MediaTypes.logException(e);
                return new OperationResult(false, e);
            }
            // Errors during paging are reported as a failed result.
            return new OperationResult();
        } catch (final Exception e) {
            MediaTypes.logException(e);
            return new OperationResult(false);
        }
    }

    @Override
    public OperationResult createFolder2(final FileEntry fileItem, String name) {
        try {
            // PUTs zero bytes to the content of a child named name, so the call creates an empty
            // item with that name. Uri.encode percent-encodes the name for the path, e.g. "a
            // b.txt" becomes "a%20b.txt".
            getItemRequest(fileItem).children().byId(Uri.encode(name)).content().buildRequest().put(new byte[0]);
            return new OperationResult();
        } catch (Exception e) {
            MediaTypes.logDebug("createnewfile:" + e.toString());
            return new OperationResult(false);
        }
    }

    @Override
    public OperationResult copyFile(FileEntry sourceFile, final FileEntry targetFile, ProgressListener2 progressListener2) {
        try {
            // Metadata is fetched first for the size and modification time, then the content
            // stream. The superclass writeStream writes that stream to targetFile and reports
            // progress.
            IDriveItemRequestBuilder itemRequest = getItemRequest(sourceFile);
            DriveItem driveItem = itemRequest.buildRequest().get();
            InputStream inputStream = itemRequest.content().buildRequest().get();
            return super.writeStream(inputStream, driveItem.size, driveItem.lastModifiedDateTime.getTimeInMillis(), targetFile, progressListener2);
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
    }

    @Override
    public OperationResult renameFile(FileEntry fileItem, String name) {
        boolean exception = false;
        // A null or blank name fails at once, without any network call.
        if (name == null || name.trim().equals("")) {
            return new OperationResult(false);
        }
        FileEntry file2 = fileItem.clone();
        try {
            // POSTs a new child with a folder facet under fileItem, creating a folder named name.
            // The result is a clone of fileItem that has the new name, the new item id as path and
            // fileItem as parent.
            DriveItem driveItem = new DriveItem();
            driveItem.name = name;
            driveItem.folder = new Folder();
            Entity entity = getItemRequest(fileItem).children().buildRequest().post(driveItem);
            file2.setName(name);
            file2.setPath(entity.id);
            file2.setParent(fileItem);
        } catch (Exception e2) {
            exception = true;
        }
        // On failure the clone is still returned, but its name and path are unchanged.
        return new OperationResult(!exception, file2);
    }

    @Override
    public OperationResult deleteFile(final FileEntry fileItem) {
        try {
            // No Graph call is made here: the result is the download URL that toFileItem stored,
            // and an entry without one fails.
            final String streamLink = fileItem.getAlternateId();
            if (MediaTypes.isEmpty(streamLink)) {
                MediaTypes.logDebug("Failed to get Onedrive stream url");
                return new OperationResult(false, new Exception("Failed to get stream url"));
            }
            return new OperationResult(true, streamLink);
        } catch (Exception exception) {
            MediaTypes.logException(exception);
            return new OperationResult(false, exception);
        }
    }

    @Override
    public OperationResult getRoot() {
        // The path "root" is what getItemRequest and getInfo treat as the drive root.
        FileEntry root = new FileEntry();
        root.setProtocolType(ProtocolType.ProtocolTypeOneDrive);
        root.setPath("root");
        root.setName("OneDrive");
        root.setFolder(true);
        root.setServerId(store.getUuid());
        return new OperationResult(true, root);
    }

    @Override
    public OperationResult createFile(final FileEntry fileItem, String name) {
        try {
            DriveItem driveItem = new DriveItem();
            driveItem.name = name;
            // The flag and the lock are final locals so the anonymous callback can reach them; the
            // calling thread blocks until a callback fires.
            final boolean[] hasError = new boolean[1];
            final Object lockObj = new Object();
            ICallback<DriveItem> callback = new ICallback<DriveItem>() {

                public void onItem(DriveItem driveItem) {
                    synchronized (lockObj) {
                        lockObj.notifyAll();
                    }
                }

                @Override
                public void success(DriveItem driveItem) {
                    onItem(driveItem);
                }

                @Override
                public void failure(ClientException ex) {
                    // The flag is set before the lock is taken and notified, so the waiting thread
                    // sees it once it wakes and takes the lock again.
                    hasError[0] = true;
                    synchronized (lockObj) {
                        lockObj.notifyAll();
                    }
                }
            };
            // This PATCHes fileItem's name in place. The lock is taken first, so the callback's
            // notify cannot come before the wait.
            synchronized (lockObj) {
                getItemRequest(fileItem).buildRequest().patch(driveItem, callback);
                // Waits with no timeout, so this thread stays blocked until success or failure is
                // called.
                lockObj.wait();
            }
            if (hasError[0]) {
                return new OperationResult(false);
            }
        } catch (Exception e) {
            return new OperationResult(false);
        }
        return new OperationResult();
    }

    @Override
    public OperationResult getInfoList(List filesToCopy) {
        try {
            // Deletes each entry in list order and stops before the next one when cancelled. The
            // first failed delete skips the rest and returns failure, and deletions already done
            // stay done.
            for (final FileEntry file : (List<FileEntry>) filesToCopy) {
                if (isCancelled()) {
                    break;
                }
                getItemRequest(file).buildRequest().delete();
            }
        } catch (Exception e2) {
            return new OperationResult(false);
        }
        return new OperationResult();
    }

    @Override
    public OperationResult listChildren(List filesToCopy, final FileEntry file) {
        try {
            final String id = file.getNormalizedPath();

            // A single DriveItem carrying only the target folder's id as parent reference is
            // PATCHed onto each entry, which moves that entry into the folder.
            DriveItem driveItem = new DriveItem();
            driveItem.parentReference = new ItemReference();
            driveItem.parentReference.id = id;

            final boolean[] hasError = new boolean[1];
            Object lockObj = new Object();
            final ICallback<DriveItem> callback = new ICallback<DriveItem>() {

                public void onItem(DriveItem driveItem) {
                    synchronized (lockObj) {
                        lockObj.notifyAll();
                    }
                }

                @Override
                public void success(DriveItem driveItem) {
                    onItem(driveItem);
                }

                @Override
                public void failure(ClientException ex) {
                    hasError[0] = true;
                    synchronized (lockObj) {
                        lockObj.notifyAll();
                    }
                }
            };
            for (FileEntry fileItem : (List<FileEntry>) filesToCopy) {
                // Moves run one at a time because each PATCH waits for its callback; a cancel or
                // an earlier failure stops the loop before the next entry.
                if (isCancelled() || hasError[0]) {
                    break;
                }
                synchronized (lockObj) {
                    getItemRequest(fileItem).buildRequest().patch(driveItem, callback);
                    lockObj.wait();
                }
            }
            if (hasError[0]) {
                return new OperationResult(false);
            }
        } catch (Exception e) {
            return new OperationResult(false);
        }
        return new OperationResult();
    }

    @Override
    public OperationResult getFileInfo(final FileEntry fileItem2) {
        try {
            // toThumbnailPath gives the local file the thumbnail is cached in. Only the first
            // thumbnail set is used, trying large, then medium, then small.
            FileEntry thumbnailFile = FileSystemFactory.toThumbnailPath(fileItem2, store);
            Thumbnail thumbnail = null;
            IBaseCollectionPage collectionPage = getItemRequest(fileItem2).thumbnails().buildRequest().get();
            if (collectionPage != null && collectionPage.getCurrentPage() != null && collectionPage.getCurrentPage().size() > 0) {
                ThumbnailSet thumbnailSet = (ThumbnailSet) collectionPage.getCurrentPage().get(0);
                thumbnail = thumbnailSet.large;
                if (thumbnail == null) {
                    thumbnail = thumbnailSet.medium;
                }
                if (thumbnail == null) {
                    thumbnail = thumbnailSet.small;
                }
            }
            // No thumbnail set, or a chosen size with no URL, gives failure before any download
            // starts.
            if (thumbnail == null || thumbnail.url == null) {
                return new OperationResult(false);
            }
            // The thumbnail URL is fetched directly with HttpURLConnection, without the Graph
            // client and without an Authorization header.
            URL url = new URL(thumbnail.url);
            HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
            try (InputStream in = new BufferedInputStream(urlConnection.getInputStream());
                 FileOutputStream fos = new FileOutputStream(new File(thumbnailFile.getNormalizedPath()))) {
                byte[] buffer = new byte[10240];
                int size = 0;
                // read returns -1 at end of stream, which ends the loop through the size <= 0
                // test; a cancel also ends the copy early.
                while (!cancelled) {
                    size = in.read(buffer);
                    if (size > 0) {
                        fos.write(buffer, 0, size);
                    }
                    if (size <= 0) {
                        break;
                    }
                }
            } finally {
                urlConnection.disconnect();
            }
            // A result succeeds only if the written file decodes to a bitmap; any exception is
            // logged and gives failure.
            File thumbnailFile2 = new File(thumbnailFile.getNormalizedPath());
            if (thumbnailFile2.exists()) {
                Bitmap bitmap = FileUtils2.decodeBitmapFile(thumbnailFile.getNormalizedPath());
                if (bitmap != null) {
                    return new OperationResult(true, bitmap);
                }
            }
        } catch (final Exception e) {
            MediaTypes.logException(e);
        }
        return new OperationResult(false);
    }

    @Override
    public OperationResult moveFileWithListener(final FileEntry fileItem, final FileEntry targetFile, final ProgressListener2 progressListener2) {
        // Uploads the local file at fileItem's path into the folder targetFile and returns an
        // entry for the uploaded item. Try-with-resources closes the input stream on every exit.
        try (final InputStream inputStream = new BufferedInputStream(new FileInputStream(new File(fileItem.getNormalizedPath())))) {
            // The size from File.length decides the path: zero bytes uses a single PUT, anything
            // else uses an upload session.
            final long streamSize = ((File) new File(fileItem.getNormalizedPath())).length();
            final FileEntry fileItem2 = targetFile.clone();
            fileItem2.setName(fileItem.getName());
            fileItem2.setParent(targetFile);
            fileItem2.setFolder(false);

            final boolean[] success = new boolean[]{false};

            getGraphClient();
            if (streamSize != 0) {
                String uploadedId = "";
                IProgressCallback<DriveItem> progressCallback = new IProgressCallback<DriveItem>() {

                    // The chunk loop below calls this after each chunk. On cancel it closes the
                    // input stream, so a later read throws and the outer catch returns failure.
                    public void progress(long current, long max) {
                        if (isCancelled()) {
                            try {
                                inputStream.close();
                            } catch (IOException e) {
                            }
                            return;
                        }
                        if (progressListener2 != null)
                            progressListener2.onProgress(current, max);
                    }

                    public void onUploaded(DriveItem driveItem) {
                        fileItem2.setPath(driveItem.id);
                        success[0] = true;
                    }

                    @Override
                    public void success(DriveItem driveItem) {
                        onUploaded(driveItem);
                    }

                    @Override
                    public void failure(ClientException clientException) {
                        success[0] = false;
                    }
                };

                // The upload session is created with conflict behavior "replace" and the file's
                // name as query options.
                final QueryOption bckOption = new QueryOption("@microsoft.graph.conflictBehavior", "replace");
                final QueryOption nameOption = new QueryOption("name", fileItem.getName());
                final List<Option> lst = new ArrayList<Option>();
                lst.add(bckOption);
                lst.add(nameOption);

                DriveItemUploadableProperties driveItemUploadableProperties = new DriveItemUploadableProperties();
                IDriveItemCreateUploadSessionRequestBuilder session = getItemRequest(targetFile).children().byId(Uri.encode(fileItem.getName())).createUploadSession(driveItemUploadableProperties);
                IDriveItemCreateUploadSessionRequest request = session.buildRequest(lst);
                UploadSession result = request.post();

                String uploadUrl = result.uploadUrl;

                // A session without an upload URL gives failure before any bytes are sent.
                if (uploadUrl == null) {
                    return new OperationResult(false);
                }

                // Chunks hold at most 327680 bytes (320 × 1024); the buffer has one spare byte
                // beyond that.
                final byte[] chunkData = new byte[1024 * 320 + 1];
                long total = 0;

                while (total < streamSize) {
                    int size = 0;
                    // Reads repeatedly until the chunk is full or the stream ends, because one
                    // read may return fewer bytes than asked.
                    while (size < 327680) {
                        final int count = inputStream.read(chunkData, size, 327680 - size);
                        if (count == -1) {
                            break;
                        }
                        size += count;
                    }
                    // An empty chunk (end of stream) or a cancel ends the loop before sending
                    // anything more.
                    if (size == 0 || isCancelled()) {
                        break;
                    }
                    byte[] chunkBuffer = new byte[size];
                    System.arraycopy(chunkData, 0, chunkBuffer, 0, size);
                    RequestBody body = RequestBody.create(chunkBuffer);

                    // For a 700000-byte file: the first chunk is "bytes 0-327679/700000", the
                    // second "bytes 327680-655359/700000", and the last, 44640 bytes long, "bytes
                    // 655360-699999/700000".
                    final String value = String.format(Locale.ROOT, "bytes %1$d-%2$d/%3$d", total, total + size - 1, streamSize);
                    Request httpRequest = new Request.Builder()
                            .url(uploadUrl)
                            .header("Content-Length", String.valueOf(size))
                            .header("Content-Range", value)
                            .put(body)
                            .build();

                    // Chunks go straight to the session's upload URL through a new OkHttp client,
                    // with no Authorization header.
                    Response httpResponse = new OkHttpClient.Builder().build().newCall(httpRequest).execute();
                    // A non-2xx status throws, and the outer catch turns it into a failed result
                    // with the exception.
                    if (!httpResponse.isSuccessful()) {
                        success[0] = false;
                        httpResponse.close();
                        throw new IOException("Failed to upload: " + httpResponse.message());
                    }

                    // Only a response body with a non-empty "id" updates uploadedId; any other
                    // body leaves it unchanged.
                    final String result2 = httpResponse.body().string();
                    try {
                        final JSONObject jsonObject = new JSONObject(result2);
                        final String fileId = jsonObject.getString("id");
                        if (!MediaTypes.isEmpty(fileId)) {
                            uploadedId = fileId;
                        }
                    } catch (Exception e) {
                        success[0] = false;
                    }
                    total += size;
                    progressCallback.progress(total, streamSize);
                    // Setting success after each accepted chunk overrides a false from a response
                    // without an id.
                    success[0] = true;
                }

                // Failure here means no chunk was accepted, e.g. the first read gave nothing or a
                // cancel came before the first chunk.
                if (!success[0]) {
                    return new OperationResult(false);
                }
                fileItem2.setPath(uploadedId);
            } else {
                // A zero-length file is created with one empty PUT, and the returned entity id
                // becomes the path.
                Entity entity = getItemRequest(targetFile).children().byId(Uri.encode(fileItem.getName())).content().buildRequest().put(new byte[0]);
                success[0] = true;
                fileItem2.setPath(entity.id);
            }
            return new OperationResult(true, fileItem2);
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
    }
}
