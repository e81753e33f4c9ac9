/*
 * Decides how a tapped file entry is opened, and runs the related archive actions, from type
 * checks on the entry's name, the connection's protocol and a viewer mode the user may pick.
 * handleItemClick sends images, audio and video to the gallery or players. It sends other known
 * types to openItem, directly for local connections or after downloadToLocal has transferred the
 * file into its cache path. openItem then picks the text editor, the extract menu, an open-with
 * choice or openExternally, which launches another app on a content URI. Playlists reach the
 * players through static fields set just before the activity starts. Extraction and compression
 * run through TaskRunner, and loading and refresh calls reach the fragment only when it is a
 * FolderListFragment.
 */
package app.fileactions;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.alrinex.fileexplorer.filereaders.BackgroundService;
import com.alrinex.fileexplorer.filereaders.music.MusicPlayerActivity;
import com.alrinex.fileexplorer.filereaders.music.MusicService;
import com.alrinex.fileexplorer.filereaders.video.MoviePlayerActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.dialog.ItemPickerDialog;
import app.dialogs.FolderListFragment;
import app.editor.TextEditorDialog;
import app.files.ArchiveExtractor;
import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.TaskRunner;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.gallery.GalleryFragment;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StyleIds;
import app.model2.Strings;
import app.model2.ViewIds;
import app.model2.LayoutIds2;
import app.storage2.FileUpdateMonitor;
import app.storage2.ServerStore;
import app.sync.RemoteSyncManager;
import app.transfer.TransferItem;
import app.transfer.TransferTask;
import app.ui.FileActionDialog;
import app.ui.SharedState;
import app.util.FileHelper;
import app.util.MediaTypes;
import app.util.ResultCallback;

import org.apache.commons.io.FilenameUtils;

/**
 * Each instance is bound to one fragment, connection, folder and listing; viewerMode and
 * autoUpload are the only fields changed after construction.
 */
public class FileActions {
    /**
     * Taken from the fragment once in the constructor, so it is null if the fragment was not
     * attached then; only openExternally checks for that, and the other methods use it directly.
     */
    private FragmentActivity activity;
    private Fragment fragment;

    private FileEntry directory;
    private ServerConnection connection;
    /**
     * Raw list of the folder's entries, cast to List<FileEntry> where it is read; it may be null.
     * playMusic and showPhotoGallery build filtered copies from it, while playVideo hands this
     * same list object to the movie player.
     */
    private List items;
    /**
     * False by default and changed only by setAutoUpload; when true, openExternally registers
     * remote files with FileUpdateMonitor, passing uploadFile as the callback.
     */
    private boolean autoUpload;
    /**
     * Set only by the Open as dialog in handleItemClick and kept for later clicks on this
     * instance. Any value other than Default forces the matching viewer or sends unknown types
     * through openItem.
     */
    ViewerMode viewerMode = ViewerMode.Default;

    private enum ViewerMode {
        Default,
        ImageViewer,
        TextEditor,
        MoviePlayer,
        AudioPlayer,
        OtherApps
    }

    /**
     * Keeps the given references as they are, so the items list seen by the players is the
     * caller's list at the time of the click.
     */
    public FileActions(Fragment fragment, ServerConnection server, FileEntry directory, List items) {
        this.activity = fragment.getActivity();
        this.fragment = fragment;
        this.connection = server;
        this.directory = directory;
        this.items = items;
    }

    /**
     * True when the name passes any of the listed type checks. handleItemClick uses it to choose
     * between opening the entry and showing the Open as dialog; only the name is passed to the
     * checks.
     */
    private boolean hasKnownType(FileEntry entry) {
        String filepath = entry.getName();
        if (MediaTypes.isImage(filepath)
                || MediaTypes.isAudio(filepath)
                || MediaTypes.isVideo(filepath)
                || MediaTypes.isText(filepath)
                || MediaTypes.isArchive(filepath)
                || MediaTypes.isHtml(filepath)
                || MediaTypes.isApk(filepath)
                || MediaTypes.isEpub(filepath)
                || MediaTypes.isSubtitle(filepath)
                || MediaTypes.isSpreadsheet(filepath)
                || MediaTypes.isPdf(filepath)
                || MediaTypes.isPresentation(filepath)
                || MediaTypes.isWord(filepath)
                || MediaTypes.isRtf(filepath)
                || MediaTypes.isNumbers(filepath)
                || MediaTypes.isPages(filepath)
                || MediaTypes.isKeynote(filepath)) {
            return true;
        }
        return false;
    }

    /**
     * The order of checks decides the viewer. Text names, or any entry while viewerMode is
     * TextEditor, go to the text editor first, so an archive in TextEditor mode opens as text.
     * Archives get the extract menu, HTML gets the open-with choice, and everything else goes to
     * openExternally. Exceptions are logged, not rethrown.
     */
    private void openItem(FileEntry entry) {
        try {
            if (MediaTypes.isText(entry.getName())
                    || (viewerMode == ViewerMode.TextEditor)) {
                openTextReader(entry);
            } else if (MediaTypes.isArchive(entry.getName())) {
                showExtractMenu(entry);
            } else if (MediaTypes.isHtml(entry.getName())) {
                showOpenWithChoices(entry);
            } else {
                openExternally(entry);
            }
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
    }

    /**
     * The menu entries depend on whether an encoding was saved. With a saved value such as
     * Shift_JIS the list is plain, plain (Shift_JIS) and the encoding picker entry. Without one it
     * is plain and the picker entry, so index 1 then fails the useDefault test and opens the
     * picker.
     */
    public void showExtractMenu(FileEntry selectedEntry) {
        String zipTitle = activity.getResources().getString(Strings.decompress);
        String defaultEncoding = AppPreferences.getString2("LAST_DECOMPRESS_ENCODING");
        boolean useDefault = !MediaTypes.isEmpty(defaultEncoding);
        String lastEncodingText = zipTitle + " (" + activity.getResources().getString(Strings.encoding) + ")...";
        // This local array hides the items field inside this method.
        String[] items = new String[]{zipTitle, zipTitle + " (" + defaultEncoding + ")", lastEncodingText};
        if (!useDefault) {
            items = new String[]{zipTitle, lastEncodingText};
        }
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(activity)
                .setTitle(Strings.decompress)
                .setNegativeButton(Strings.cancel, null);
        alertBuilder.setItems(items, (dialog, selectedIndex) -> {

            if (selectedIndex == 0) {

                extractArchive(selectedEntry, null, null);
            } else if ((selectedIndex == 1) && useDefault) {

                extractArchive(selectedEntry, null, defaultEncoding);
            } else {
                // Offers every charset the runtime reports, each labelled with its displayName and
                // carrying its canonical name as the value.
                List itemList = new ArrayList<>();
                Map<String, Charset> availableCharsets = Charset.availableCharsets();
                for (Charset f : availableCharsets.values()) {

                    ItemPickerDialog.Item item2 = new ItemPickerDialog.Item();
                    item2.setLabel(f.displayName());
                    item2.setValue(f.name());
                    itemList.add(item2);
                }
                ItemPickerDialog i = new ItemPickerDialog();
                i.setItems(itemList);
                i.setSelectedIndex(101);
                i.setListener((pos, item) -> {

                    // A null item means nothing was picked, so no extraction runs.
                    if (item == null) {

                        return;
                    }
                    String encoding = (String) item.getValue();
                    // UTF-8 is never stored, so the saved-encoding entry only appears for other
                    // charsets; each new pick replaces the previous saved value.
                    if (!encoding.equalsIgnoreCase("UTF-8")) {

                        AppPreferences.saveString("LAST_DECOMPRESS_ENCODING", encoding);
                    }
                    extractArchive(selectedEntry, null, encoding);
                });
                i.show(activity.getSupportFragmentManager(), "ItemPickerFragment");
            }

        }).create().show();
    }

    private void refreshList() {
        if (fragment instanceof FolderListFragment) {

            ((FolderListFragment) fragment).refreshFolder();
        }
    }

    private void showLoading() {
        if (fragment instanceof FolderListFragment) {

            ((FolderListFragment) fragment).showLoading();
        }
    }

    private void hideLoading() {
        if (fragment instanceof FolderListFragment) {

            ((FolderListFragment) fragment).hideLoading();
        }
    }

    /**
     * Reuses the credentials layout as a password-only prompt. The username label is made
     * invisible, keeping its space, while the checkbox and username field are removed from the
     * layout. OK retries extractArchive with the same encoding, so a wrong password leads back
     * here; Cancel does nothing.
     */
    private void promptPassword(FileEntry entry, String encoding) {
        LayoutInflater factory = LayoutInflater.from(activity);
        final View view = factory.inflate(LayoutIds2.credentialsDialog, null);
        CheckBox passwordCheck = view.findViewById(ViewIds.optionCheck);
        TextView usernameText = view.findViewById(ViewIds.usernameLabel);
        EditText usernameTextView = view.findViewById(ViewIds.usernameField);
        final EditText passwordField = view.findViewById(ViewIds.passwordField);
        usernameText.setVisibility(View.INVISIBLE);
        passwordCheck.setVisibility(View.GONE);
        usernameTextView.setVisibility(View.GONE);
        passwordField.setHint(Strings.password);
        passwordField.setInputType(InputType.TYPE_CLASS_TEXT
                | InputType.TYPE_TEXT_VARIATION_PASSWORD
                | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("").setView(view)
                .setPositiveButton(Strings.ok,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {

                                String password = passwordField.getText().toString();
                                extractArchive(entry, password, encoding);
                            }
                        })
                .setNegativeButton(Strings.cancel,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int whichButton) {
                            }
                        }).create();
        // Keeps the soft keyboard visible once the password field gets focus, by changing the
        // input mode of this dialog's window.
        passwordField.setOnFocusChangeListener((v1, hasFocus) -> {
            if (hasFocus) {

                Window window = dialog.getWindow();
                window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            }
        });
        dialog.show();
    }

    /**
     * Extracts the entry into the current directory through TaskRunner, with the loading indicator
     * shown before the task and hidden in onComplete. A null or empty encoding keeps the
     * extractor's default, and a null password leaves it unset.
     */
    private void extractArchive(FileEntry entry, String password, String encoding) {
        showLoading();
        String inputFile = entry.getNormalizedPath();
        String targetFolder = directory.getNormalizedPath();
        TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
            // Set in doWork and read in onComplete. Only a failure whose lastError is NeedPassword
            // sets it; any other failure, like a success, just refreshes the list.
            private boolean needsPassword = false;

            @Override
            public void doWork() {

                ArchiveExtractor extractor = new ArchiveExtractor(new ArchiveExtractor.ExtractListener() {
                    public void onEntry(String entryPath) {
                    }
                });
                if (!(MediaTypes.isEmpty(encoding))) {

                    extractor.encoding = encoding;
                }
                if (password != null) {

                    extractor.password = password;
                }
                boolean success = extractor.extract(inputFile, targetFolder);
                if (!success && (extractor.lastError == ArchiveExtractor.ExtractError.NeedPassword)) {

                    needsPassword = true;
                }
            }

            @Override
            public void onComplete() {

                hideLoading();
                if (needsPassword) {

                    promptPassword(entry, encoding);
                } else {

                    refreshList();
                }
            }
        });
    }

    /**
     * Checks only for the zip extension; compressItems uses it to decide whether to append .zip.
     */
    private boolean isZipFile(String entryPath) {

        return MediaTypes.hasExtension(entryPath, new String[]{"zip"});
    }

    /**
     * FileUpdateMonitor callback for autoUpload. It builds an entry for path s on this instance's
     * connection, named like the watched entry, and passes it to the provider with the watched
     * entry's parent as the target. It returns the provider's success flag; exceptions are logged
     * and reported as false.
     */
    private boolean uploadFile(String s, ServerConnection serverConnection, FileEntry entry) {
        try {

            MediaTypes.logDebug("Update file: " + s);
            FileSystem fs = FileSystemFactory.createProvider(activity, connection);
            FileEntry entry2 = new FileEntry();
            entry2.setPath(s);
            entry2.setServerId(connection.getUuid());
            entry2.setName(entry.getName());
            entry2.setProtocolType(connection.getProtocolType());
            OperationResult result = fs.moveFileWithListener(entry2, entry.getParent(), null);
            if (result.success) {

                MediaTypes.logDebug("Upload succ.");
                return true;
            } else {

                MediaTypes.logDebug("Failed to upload: " + result.error);
                return false;
            }
        } catch (Exception ex) {

            MediaTypes.logException(ex);
            return false;
        }
    }

    /**
     * Opens an entry in another app with ACTION_VIEW on a content URI. Local and MediaStore
     * entries are used as they are, while others are mapped to their cache path. That path must
     * already exist on disk or a not-found toast is shown, so remote callers download first.
     */
    public void openExternally(FileEntry entry) {
        if (activity == null) {

            return;
        }
        String filePath = entry.getNormalizedPath();
        if (MediaTypes.isEmpty(filePath)) {

            return;
        }
        FileEntry file;
        if (connection.getProtocolType().equals(ProtocolType.ProtocolTypeLocal)
                || connection.getProtocolType().equals(ProtocolType.ProtocolTypeMediaStore)) {

            file = entry;
        } else {

            file = FileSystemFactory.toCachePath(entry, connection);
        }
        try {
            filePath = file.getNormalizedPath();
            File fileExists = new File(filePath);
            if (!(fileExists.exists())) {

                Toast.makeText(activity, Strings.fileNotFound,
                        Toast.LENGTH_LONG).show();
                return;
            }
            // APKs skip the view intent and go through the install-permission check instead.
            if (MediaTypes.isApk(file.getName())) {

                // passing local protocol
                // path.
                installApk(file.getNormalizedPath());
                return;
            }
            Intent intent = new Intent(Intent.ACTION_VIEW);
            String mimetype = MediaTypes.getMimeType(file.getName());
            Uri uri;
            if ((Build.VERSION.SDK_INT > 29)
                    && (filePath.contains("/Android/data"))) {

                String fakeHomePath = "/fake_home" + filePath;
                uri = new Uri.Builder().scheme("content")
                        .authority(
                                activity.getApplicationContext()
                                        .getPackageName()
                                        + ".provider")
                        .path(fakeHomePath).build();
            } else {

                uri = new Uri.Builder().scheme("content")
                        .authority(
                                activity.getApplicationContext()
                                        .getPackageName()
                                        + ".provider")
                        .path(filePath).build();
            }

            if (mimetype == null) {

                // We don't know the mime
                // type but prompt anyway
                intent.setDataAndType(uri, "*/*");
            } else {

                intent.setDataAndType(uri, mimetype);
            }

            // Lets whichever app handles the intent both read and write through the content URI.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

            // Pass the local file path as an extra
            intent.putExtra("EXTRA_PATH", Uri.fromFile(
                    new File(filePath)).toString());
            // A null result means no installed app accepts this intent, so a toast replaces the
            // launch; file watching is only registered when a handler exists.
            if (intent.resolveActivity(activity.getPackageManager()) != null) {

                // Only remote protocols are watched, since local files are edited in place.
                if ((autoUpload == true) && FileUtils2.isRemoteProtocol(connection)) {

                    FileUpdateMonitor.getInstance().watch(filePath, connection, entry, this::uploadFile);
                }
                fragment.startActivity(intent);
            } else {

                Toast.makeText(activity, Strings.noAppFound,
                        Toast.LENGTH_LONG).show();
            }
        } catch (ActivityNotFoundException e) {

            /*
             * Something went wrong, let's open the file as
             * text
             */
            // backup plan
            final FileEntry f = file;
            // The text-reader fallback is offered only for entries up to 20971520 bytes (20 MiB),
            // judged by the entry's reported size rather than the file on disk; larger entries
            // only get a toast.
            if (file.getSize() <= 20971520L) {

                new AlertDialog.Builder(activity)
                        .setTitle(Strings.error)
                        .setMessage(Strings.openAsTextMessage)
                        .setPositiveButton(
                                activity.getResources().getString(Strings.openAsText),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(
                                            DialogInterface dialog,
                                            int whichButton) {

                                        try {

                                            openTextReader(f);
                                        } catch (Exception ex) {

                                            MediaTypes
                                                    .logException(ex);
                                        } finally {

                                            dialog.dismiss();
                                        }
                                    }
                                })
                        .setNegativeButton(Strings.close, null).create()
                        .show();
            } else {

                /* File is too big to load as text */
                Toast.makeText(activity, Strings.noAppFound,
                        Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * Without the install-unknown-apps permission, opens that settings screen for this package and
     * returns, so the user must tap the APK again after granting it; with the permission, hands
     * the path to openApkFile.
     */
    private void installApk(String apkPath) {
        if (!activity
                .getPackageManager()
                .canRequestPackageInstalls()) {

            Uri packageURI = Uri.parse("package:"
                    + activity
                    .getApplicationContext()
                    .getPackageName());
            Intent intent = new Intent(
                    Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                    packageURI);
            activity.startActivity(intent);
            return;
        }
        openApkFile(apkPath);
    }

    /**
     * Builds the same kind of provider URI as openExternally, without the /fake_home mapping,
     * grants read access only and types the intent as an Android package archive.
     */
    private void openApkFile(String file) {

        Intent intent = new Intent(Intent.ACTION_VIEW);
        File apkFile = new File(file);

        String authority = (activity.getApplicationContext().getPackageName()
                + ".provider");
        Uri apkUri = new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path(file)
                .build();
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
        activity.startActivity(intent);
    }

    /**
     * Item indexes must match the order of StyleIds.openWithChoices: 0 opens the text reader, 1
     * calls openExternally, and any other index does nothing.
     */
    private void showOpenWithChoices(FileEntry entry) {
        new AlertDialog.Builder(activity)
                .setTitle(Strings.openWith)
                .setItems(StyleIds.openWithChoices,
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog,
                                                int which) {
                                switch (which) {
                                    case 0: // open with
                                        // text reader
                                        openTextReader(entry);
                                        break;
                                    case 1: // open
                                        // with
                                        // other
                                        // applications
                                        openExternally(entry);
                                        break;
                                    default:
                                        break;
                                }
                            }
                        })
                .setNegativeButton(Strings.cancel, null).create().show();
    }

    /**
     * Shows the text editor as a dialog fragment with the connection, the entry and the folder; it
     * receives the entry as given, not a cache path.
     */
    private void openTextReader(FileEntry entry) {
        TextEditorDialog textEditorDialog = new TextEditorDialog();
        textEditorDialog.setServer(connection);
        textEditorDialog.setMetadata(entry);
        textEditorDialog.setFolderMetadata(directory);
        textEditorDialog.show(activity.getSupportFragmentManager(),
                "TextReaderFragment");
    }

    public void setAutoUpload(boolean autoUpload) {

        this.autoUpload = autoUpload;
    }

    /**
     * Builds a playlist of the audio names in items, or just this file when items is null, and
     * passes it with the file's index through static SharedState fields before starting the
     * player. With items a.mp3, b.txt, c.mp3 and file c.mp3, the playlist is a.mp3, c.mp3 and
     * position is 1; indexOf gives -1 when the file is not among the audio entries.
     */
    private void playMusic(FileEntry file) {
        try {
            if (file == null) {
                return;
            }
            // Stop BG service before playing anything.
            if (SharedState.loaded) {
                Intent serviceIntent = new Intent(
                        activity, MusicService.class);
                activity.stopService(serviceIntent);
            }
            List<FileEntry> filteredItems = new ArrayList<FileEntry>();
            if (items != null) {
                for (FileEntry c : (List<FileEntry>) items) {
                    if (MediaTypes.isAudio(c.getName())) {
                        filteredItems.add(c);
                    }
                }
            } else {
                filteredItems.add(file);
            }
            // Reached only when items is non-null but holds no audio names; nothing is started.
            if (filteredItems.isEmpty()) {
                return;
            }
            int position = filteredItems.indexOf(file);
            SharedState.currentServer = connection;
            SharedState.currentContents = filteredItems;
            SharedState.currentPosition = position;
            Intent intent = new Intent();
            intent.setClass(activity, MusicPlayerActivity.class);
            fragment.startActivity(intent);
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
    }

    /**
     * Hands the file, the unfiltered items list and the connection to the movie player through its
     * static fields, then starts it from the activity rather than the fragment.
     */
    private void playVideo(FileEntry file) {
        Intent intent = new Intent(activity, MoviePlayerActivity.class);
        MoviePlayerActivity.currentFile = file;
        MoviePlayerActivity.playlist = items;
        MoviePlayerActivity.server = connection;
        activity.startActivity(intent);
    }

    /**
     * Launches an external player with ACTION_VIEW. If no app handles it, a dialog offers store
     * links for two players; any other exception is only logged.
     */
    public void playStreamedMedia(FileEntry file) {
        try {
            // For these protocols the file is synced, with the transferring flag set, before the
            // streaming URL is requested. If the URL request fails, nothing is started and no
            // message is shown.
            if ((connection.getProtocolType() == ProtocolType.ProtocolTypeSamba)
                    || (connection.getProtocolType() == ProtocolType.ProtocolTypeExternalStorage)
                    || (connection.getProtocolType() == ProtocolType.ProtocolTypeFTP)
                    || (connection.getProtocolType() == ProtocolType.ProtocolTypeSFTP)
                    || (connection.getProtocolType() == ProtocolType.ProtocolTypeWebdav)
                    || (connection.getProtocolType() == ProtocolType.ProtocolTypeOwnCloud)) {
                BackgroundService.transferring = true;
                BackgroundService.start(activity);
                RemoteSyncManager.getInstance().syncFile(connection, file);
            }
            OperationResult result = FileSystemFactory.createProvider(activity, connection, null)
                    .deleteFile(file);
            if (result.success) {
                Uri uri = Uri.parse((String) result.data);
                Intent intent = new Intent(Intent.ACTION_VIEW);
                // The normalizing variant lower-cases the URI scheme and the MIME type before the
                // intent is sent.
                intent.setDataAndTypeAndNormalize(uri,
                        MediaTypes.getMimeType(file.getName()));
                fragment.startActivity(intent);
            }
        } catch (android.content.ActivityNotFoundException e) {
            new AlertDialog.Builder(activity)
                    .setTitle(Strings.notice)
                    .setMessage(Strings.externalPlayerMessage)
                    .setPositiveButton(Strings.installVlc,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Uri uri = Uri
                                            .parse("market://details?id=org.videolan.vlc");
                                    try {
                                        // Each store link catches its own failure, so a device
                                        // without a store app only logs.
                                        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                                uri));
                                    } catch (ActivityNotFoundException ex) {
                                        MediaTypes.logException(ex);
                                    }
                                }
                            })
                    .setNegativeButton(Strings.installMxPlayer,
                            new DialogInterface.OnClickListener() {

                                public void onClick(DialogInterface dialog,
                                                    int whichButton) {
                                    Uri uri = Uri
                                            .parse("market://details?id=com.mxtech.videoplayer.ad");
                                    try {
                                        fragment.startActivity(new Intent(Intent.ACTION_VIEW,
                                                uri));
                                    } catch (ActivityNotFoundException ex) {
                                        MediaTypes.logException(ex);
                                    }
                                }
                            })
                    .setNeutralButton(Strings.close, null).create().show();
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
    }

    /**
     * Asks what to do with a remote archive. Save to downloads fetches it into the cache and
     * copies the cached file into the public Downloads folder, then shows a toast with the name.
     * Open with fetches it and calls openExternally on the original entry, which maps it to the
     * cache path again. The neutral button cancels.
     */
    private void promptSaveToDownloads(FileEntry file) {
        new AlertDialog.Builder(activity).setTitle(Strings.notice)
                .setMessage(Strings.saveArchiveMessage)
                .setPositiveButton(Strings.saveToDownloads, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        try {
                            downloadToLocal(file, new ResultCallback() {
                                @Override
                                public void onResult(Object o) {
                                    FileEntry localFile = (FileEntry) o;
                                    File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
                                    try {
                                        // A failed copy is only logged; the user sees no message.
                                        FileHelper.copyToDirectory(new File(localFile.getNormalizedPath()), dir);
                                        String msgTemplate = activity.getResources().getString(Strings.savedToDownloadsFormat);
                                        String msg = String.format(msgTemplate, file.getName());
                                        Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
                                    } catch (IOException e) {
                                        MediaTypes.logException(e);
                                    }
                                }
                            });
                        } catch (Exception e) {
                            MediaTypes.logException(e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                .setNegativeButton(Strings.openWith, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            downloadToLocal(file, new ResultCallback() {
                                @Override
                                public void onResult(Object o) {
                                    openExternally(file);
                                }
                            });
                        } catch (Exception e) {
                            MediaTypes.logException(e);
                        } finally {
                            dialog.dismiss();
                        }
                    }
                })
                .setNeutralButton(Strings.cancel, null).create().show();
    }

    /**
     * Handles a remote entry of known type. Archives first ask where to go; other entries are
     * fetched into the cache and then dispatched through openItem with the original entry, whose
     * external path openExternally maps back to the cache copy.
     */
    private void downloadThenOpen(FileEntry file) {
        try {
            if (MediaTypes.isArchive(file.getName())) {
                promptSaveToDownloads(file);
                return;
            }
            downloadToLocal(file, new ResultCallback() {
                @Override
                public void onResult(Object o) {
                    openItem(file);
                }
            });
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
    }

    /**
     * Fetches the file into its cache path with a TransferTask to the Local~InternalStorage
     * server, showing progress through TaskProgressHelper. The destination is the cache path's
     * parent folder: a cache path ending in /srv/dir/b.txt gives destination /srv/dir, named dir
     * and marked as a folder. If the provider's canMove returns false, the callback runs at once
     * with cachePath and nothing is transferred.
     */
    private void downloadToLocal(FileEntry file, ResultCallback callback) {
        ServerConnection localServer = ServerStore.getServer("Local~InternalStorage");
        List<FileEntry> entries = new ArrayList<>();
        entries.add(file);
        FileEntry cachePath = FileSystemFactory.toCachePath(file, connection);
        FileEntry destination = cachePath.clone();
        int lastIndex = FilenameUtils.indexOfLastSeparator(destination.getNormalizedPath());
        // When the path has no separator, lastIndex is -1 and the destination keeps the full cache
        // path.
        if ((lastIndex >= 0) && (lastIndex < destination.getNormalizedPath().length())) {
            String parentPath = destination.getNormalizedPath().substring(0, lastIndex);
            destination.setPath(parentPath);
            destination.setName(FilenameUtils.getName(parentPath));
        }
        destination.setFolder(true);
        TaskProgressHelper dbHelper = new TaskProgressHelper(activity);
        TransferItem.TransferItemListener listener = new TransferItem.TransferItemListener() {
            @Override
            public void onItemUpdated(TransferItem item) {
                dbHelper.updateItem(item);
            }

            // Only Finished calls the callback, passing the cache entry; Failed shows an alert
            // with the given error or the default download-failed text. Other states do neither,
            // and the progress helper is dismissed in every case.
            @Override
            public void onItemFinished(TransferItem item, String error) {
                TransferItem.TransferState state = item.getState();
                if (state == TransferItem.TransferState.Finished) {
                    callback.onResult(cachePath);
                } else if (state == TransferItem.TransferState.Failed) {
                    String defaultError = activity.getString(Strings.downloadFailed);
                    String errorText = MediaTypes.isEmpty(error) ? defaultError : error;
                    MediaTypes.showAlertText(activity, activity.getString(Strings.error), errorText);
                }
                dbHelper.dismiss();
            }
        };

        FileSystem fs = FileSystemFactory.createProvider(activity, connection);
        if (fs.canMove(file, cachePath)) {
            TransferTask transferTask = new TransferTask(activity, connection, entries, localServer, destination);
            transferTask.setListener(listener);
            dbHelper.attachTask(transferTask);
            transferTask.start();
            dbHelper.show();
        } else {
            callback.onResult(cachePath);
        }
    }

    /**
     * Zips selectedEntries into the current directory through TaskRunner. An empty name becomes
     * Archive.zip, and a name without the zip extension gets .zip appended. For example, photos in
     * /sdcard/Docs gives /sdcard/Docs/photos.zip; the slash is added only when the directory path
     * lacks a trailing one.
     */
    public void compressItems(final List selectedEntries, final String fileName) {
        showLoading();
        TaskRunner.executeWithCallback(new TaskRunner.TaskCallback() {
            @Override
            public void onComplete() {
                // Selection is cleared and the folder refreshed only when the host is a
                // FolderListFragment.
                hideLoading();
                if (fragment instanceof FolderListFragment) {
                    FolderListFragment homeFragment = (FolderListFragment) fragment;
                    homeFragment.clearSelectionMode();
                    homeFragment.refreshFolder();
                }
            }

            @Override
            public void doWork() {
                ArchiveExtractor extractor = new ArchiveExtractor(new ArchiveExtractor.ExtractListener() {
                    public void onEntry(String entryPath) {
                    }
                });
                List pathList = new ArrayList<>();
                for (FileEntry f : (List<FileEntry>) selectedEntries) {
                    pathList.add(f.getNormalizedPath());
                }
                String name = MediaTypes.isEmpty(fileName) ? "Archive.zip" : fileName;
                if (!isZipFile(name)) {
                    name += ".zip";
                }
                String zipPath;
                if (directory.getNormalizedPath().endsWith("/")) {
                    zipPath = directory.getNormalizedPath() + name;
                } else {
                    zipPath = directory.getNormalizedPath() + "/" + name;
                }
                extractor.createZip(pathList, directory.getNormalizedPath(), zipPath);
            }
        });
    }

    /**
     * Main click dispatch. The checks run in the order image, audio, video, then known type, so an
     * image name always opens the gallery whatever viewerMode is. An unknown type with viewerMode
     * Default opens the Open as dialog, which sets viewerMode and calls this method again.
     */
    public void handleItemClick(FileEntry entry) {
        if (MediaTypes.isImage(entry.getName())
                || (viewerMode == ViewerMode.ImageViewer)) {
            showPhotoGallery(entry);
        } else if (MediaTypes.isAudio(entry.getName())
                || (viewerMode == ViewerMode.AudioPlayer)) {
            playMusic(entry);
        } else if (MediaTypes.isVideo(entry.getName())
                || (viewerMode == ViewerMode.MoviePlayer)) {
            // Music playback is stopped before any of the video paths below.
            if (SharedState.loaded) {
                Intent serviceIntent = new Intent(activity, MusicService.class);
                activity.stopService(serviceIntent);
            }
            // With the external-player preference, remote protocols go to playStreamedMedia, while
            // Local and MediaStore go to openExternally; otherwise the built-in player is used.
            if (AppPreferences.isUseExternalPlayer()) {
                if (connection.getProtocolType() != ProtocolType.ProtocolTypeLocal
                        && (connection.getProtocolType() != ProtocolType.ProtocolTypeMediaStore)) {
                    playStreamedMedia(entry);
                } else {
                    openExternally(entry);
                }
            } else {
                playVideo(entry);
            }
        } else if (hasKnownType(entry) || (viewerMode != ViewerMode.Default)) {
            // Only ProtocolTypeLocal opens directly here; MediaStore entries go through
            // downloadThenOpen, even though openExternally treats them as local.
            if (ProtocolType.ProtocolTypeLocal.equals(connection.getProtocolType())) {
                openItem(entry);
            } else {
                downloadThenOpen(entry);
            }
        } else {
            new AlertDialog.Builder(activity)
                    .setTitle(Strings.openAs)
                    .setItems(StyleIds.openAsChoices, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichIndex) {
                            // Index 0 sets the image viewer, 1 the text editor, 2 the movie player
                            // and any other index OtherApps. For example, an unknown data.bin on a
                            // local connection with index 3 skips the media branches on the
                            // recursive call, passes the viewerMode check and reaches openItem,
                            // which falls through to openExternally.
                            if (whichIndex == 0) {
                                viewerMode = ViewerMode.ImageViewer;
                            } else if (whichIndex == 1) {
                                viewerMode = ViewerMode.TextEditor;
                            } else if (whichIndex == 2) {
                                viewerMode = ViewerMode.MoviePlayer;
                            } else {
                                viewerMode = ViewerMode.OtherApps;
                            }
                            handleItemClick(entry);
                        }
                    })
                    .setNegativeButton(Strings.cancel, null).create().show();
        }
    }

    /**
     * Builds the gallery list from the image names in items. The clicked entry is appended when
     * absent, for example in ImageViewer mode on a non-image name, so startIndex can point at it.
     * The listener refreshes the folder only when the gallery reports a change.
     */
    private void showPhotoGallery(FileEntry entry) {
        try {
            ArrayList<FileEntry> filteredItems = new ArrayList<>();
            if (items != null) {
                for (FileEntry c : (List<FileEntry>) items) {
                    if (MediaTypes.isImage(c.getName())) {
                        filteredItems.add(c);
                    }
                }
            }
            if (filteredItems.size() <= 0 || !filteredItems.contains(entry)) {
                filteredItems.add(entry);
            }
            GalleryFragment photoGalleryFragment = new GalleryFragment();
            photoGalleryFragment.setServer(connection);
            photoGalleryFragment.setMetadata(entry);
            photoGalleryFragment.setContents(filteredItems);
            photoGalleryFragment.setFolderMetadata(directory);
            int startIndex = filteredItems.indexOf(entry);
            if ((startIndex < 0) || (filteredItems.size() <= 0)) {
                return;
            }
            photoGalleryFragment.setScrollPosition(startIndex);
            photoGalleryFragment.setListener2(new FileActionDialog.OnResultListener() {
                @Override
                public void onResult(FileEntry entry, Boolean changed) {
                    if (changed) {
                        refreshList();
                    }
                }
            });
            photoGalleryFragment.show(activity.getSupportFragmentManager(), "PhotoGalleryFragment");
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
    }
}
