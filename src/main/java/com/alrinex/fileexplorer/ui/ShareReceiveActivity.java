/*
 * Receives files shared or opened from other apps through send, send-multiple or view intents, and
 * offers them for upload. onCreate gathers the incoming URIs and resolveFilePath maps each one to
 * a local path. It uses the document provider, a plain content scheme or a file scheme, and copies
 * into the app cache through copyUriToCache when no direct path exists. Only existing, readable,
 * non-directory files become FileEntry items in fileItems, and when any remain a
 * StorageSourceFragment picker lets the user choose a destination. The chosen destination gets a
 * TransferTask, queued on the shared TransferManager, that copies fileItems from a local root
 * connection, and the activity sets its result and finishes when the progress dialog is dismissed,
 * the picker is cancelled or nothing usable arrived.
 */
package com.alrinex.fileexplorer.ui;

import app.dialog.ServerListDialog;
import app.dialog.StorageSourceFragment;

import app.files.FileUtils2;
import app.files.StorageLocations;

import android.content.ClipData;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;
import app.model2.StringIds;

import app.transfer.TransferManager;
import app.transfer.TransferProgressDialog;
import app.transfer.TransferTask;

import app.util.MediaTypes;

import org.apache.commons.io.FilenameUtils;

public class ShareReceiveActivity extends AppCompatActivity {

    /**
     * Filled in onCreate before the picker is shown; the same list is later handed to the
     * TransferTask as its source items.
     */
    private ArrayList fileItems = new ArrayList();

    static {
        // Runs once when the class is first loaded, before any instance's onCreate.
        FileUtils2.loadNativeLibraries();
    }

    /**
     * Returns the _data column of the first row matching selection in uri. It gives null when the
     * cursor is null or empty, the column is missing or the query throws, and the cursor is closed
     * in every case.
     */
    private String queryDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {"_data"};
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, (String) null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            return cursor.getString(cursor.getColumnIndexOrThrow("_data"));
        } catch (Exception e) {
            return null;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    /**
     * Maps a URI to a filesystem path, or null when none is found. Document ids are split on
     * colons, so primary:DCIM/a.jpg gives type primary and relative part DCIM/a.jpg, which becomes
     * the external storage directory plus /DCIM/a.jpg.
     */
    private String resolveFilePath(Uri uri) {
        if (DocumentsContract.isDocumentUri(this, uri)) {
            String documentId = DocumentsContract.getDocumentId(uri);
            String[] split = documentId.split(":");
            // Colon-less ids from the three known providers give null, while colon-less ids from
            // any other provider are copied into the cache instead.
            if (split.length < 2) {
                if (isExternalStorageDocument(uri) || isDownloadsDocument(uri) || isMediaDocument(uri)) {
                    return null;
                }
                return copyUriToCache(this, uri);
            }
            String type = split[0];
            if (isExternalStorageDocument(uri)) {
                // Non-primary external storage volumes fall through to the final return null.
                if ("primary".equalsIgnoreCase(type)) {
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                }
            } else if (isDownloadsDocument(uri)) {
                // From API 29 the id is matched against _id in MediaStore.Downloads; on older
                // versions the text after the colon is returned unchanged as the path.
                if (Build.VERSION.SDK_INT >= 29) {
                    return queryDataColumn(this, MediaStore.Downloads.EXTERNAL_CONTENT_URI, "_id=?", new String[]{split[1]});
                }
                return split[1];
            } else if (isMediaDocument(uri)) {
                // The type prefix picks the image, video or audio table, and the part after the
                // colon is matched against _id.
                return queryDataColumn(this, "image".equals(type) ? MediaStore.Images.Media.EXTERNAL_CONTENT_URI : "video".equals(type) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : "audio".equals(type) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI : null, "_id=?", new String[]{split[1]});
            } else {
                return copyUriToCache(this, uri);
            }
        } else if ("content".equalsIgnoreCase(uri.getScheme())) {
            return copyUriToCache(this, uri);
        } else {
            // A file URI already names a local path; any other scheme yields null.
            if ("file".equalsIgnoreCase(uri.getScheme())) {
                return uri.getPath();
            }
        }
        return null;
    }

    /**
     * These three checks compare the URI authority with the platform's downloads, external storage
     * and media document provider authorities.
     */
    private boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    private boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    private boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Copies the stream behind uri into the StorageLocations cache folder under the URI's last
     * path segment, returning the new path or null on any failure. For example, a segment 1234
     * with type image/png becomes 1234.png in the cache. A later copy with the same name
     * overwrites the earlier file.
     */
    private String copyUriToCache(Context context, Uri uri) {
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = null;
        OutputStream outputStream = null;
        try {
            String fileName = FilenameUtils.getName(uri.getLastPathSegment());
            // append an extension derived from the MIME type when the name has none
            if (MediaTypes.isEmpty(FilenameUtils.getExtension(fileName))) {
                String type = contentResolver.getType(uri);
                if (!MediaTypes.isEmpty(type)) {
                    fileName = fileName + "." + MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
                }
            }
            inputStream = contentResolver.openInputStream(uri);
            String cachePath = StorageLocations.getCachePath() + "/" + fileName;
            outputStream = new FileOutputStream(cachePath);
            // Copies in 128 KiB chunks until read returns -1 at end of stream.
            byte[] buffer = new byte[131072];
            while (true) {
                int read = inputStream.read(buffer);
                if (read == -1) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
            outputStream.flush();
            // Closing here means a failure while closing yields null rather than a path; the
            // finally block still closes both streams, logging any IOException instead of
            // throwing.
            outputStream.close();
            return cachePath;
        } catch (Exception e) {
            MediaTypes.logException(e);
            return null;
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    MediaTypes.logException(e);
                }
            }
            if (outputStream != null) {
                try {
                    outputStream.close();
                } catch (IOException e) {
                    MediaTypes.logException(e);
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Set only when still empty; the connect callback later reads a string resource through
        // this context.
        if (AppConstants.appContext == null) {
            AppConstants.appContext = getApplicationContext();
        }
        Intent intent = getIntent();
        if (intent == null) {
            // 0 is RESULT_CANCELED; the -1 used later is RESULT_OK.
            setResult(0);
            finish();
            return;
        }
        String action = intent.getAction();
        String type = intent.getType();
        ArrayList uris = new ArrayList();
        // Each branch needs a non-null MIME type; any other action, or a missing type, leaves uris
        // empty and ends in the no-files toast.
        if ("android.intent.action.SEND".equals(action) && type != null) {
            Uri sharedUri = (Uri) intent.getParcelableExtra("android.intent.extra.STREAM");
            // Without EXTRA_STREAM, the URI of the first ClipData item is used; further clip items
            // are not read.
            if (sharedUri == null && intent.getClipData() != null) {
                try {
                    ClipData.Item itemAt = intent.getClipData().getItemAt(0);
                    if (itemAt != null) {
                        sharedUri = itemAt.getUri();
                    }
                } catch (Exception e) {
                    // no usable clip item; nothing is added
                }
            }
            if (sharedUri != null) {
                uris.add(sharedUri);
            }
        } else if ("android.intent.action.SEND_MULTIPLE".equals(action) && type != null) {
            ArrayList<Uri> streamUris = intent.getParcelableArrayListExtra("android.intent.extra.STREAM");
            if (streamUris != null) {
                uris.addAll(streamUris);
            }
        } else if ("android.intent.action.VIEW".equals(action) && type != null) {
            Uri data = intent.getData();
            if (data != null) {
                uris.add(data);
            }
        }
        // URIs with no path, or with a missing, directory or unreadable file, are dropped
        // silently; the rest become local non-folder entries whose name, date and size come from
        // the file.
        for (int i = 0; i < uris.size(); i++) {
            String filePath = resolveFilePath((Uri) uris.get(i));
            if (filePath != null) {
                File file = new File(filePath);
                if (file.exists() && !file.isDirectory() && file.canRead()) {
                    FileEntry fileEntry = new FileEntry();
                    fileEntry.setName(file.getName());
                    fileEntry.setPath(filePath);
                    fileEntry.setProtocolType(ProtocolType.ProtocolTypeLocal);
                    fileEntry.setFolder(false);
                    fileEntry.setLastModified(file.lastModified());
                    fileEntry.setSize(file.length());
                    this.fileItems.add(fileEntry);
                }
            }
        }
        // The return leaves the activity open until one of the picker callbacks finishes it.
        if (this.fileItems.size() > 0) {
            StorageSourceFragment newInstance = new StorageSourceFragment();
            newInstance.setConnectionCallback(new ServerListDialog.ConnectListener() {
                @Override
                public void onConnect(ServerConnection serverConnection, FileEntry fileEntry) {
                    // The source side is a synthetic local connection with the fixed uuid
                    // Local~Root, since every entry in fileItems is a local file.
                    ServerConnection localConnection = new ServerConnection();
                    localConnection.setUuid("Local~Root");
                    localConnection.setProtocolType(ProtocolType.ProtocolTypeLocal);
                    localConnection.setName(AppConstants.appContext.getResources().getString(StringIds.localStorageName));
                    TransferProgressDialog transferProgressDialog = new TransferProgressDialog(ShareReceiveActivity.this);
                    transferProgressDialog.setHidePositive(true);
                    TransferTask transferTask = new TransferTask(ShareReceiveActivity.this, localConnection, ShareReceiveActivity.this.fileItems, serverConnection, fileEntry);
                    TransferManager instance = TransferManager.getInstance();
                    // The dialog is attached to the shared manager before the task is queued and
                    // the queue resumed, and only then gets its dismiss callback and is shown.
                    instance.setProgressDialog(transferProgressDialog);
                    instance.addItem(transferTask);
                    instance.resumeQueue();
                    transferProgressDialog.setCallback(new TransferProgressDialog.ProgressCallback() {
                        @Override
                        public void onDismiss() {
                            // An empty error message counts as success, giving RESULT_OK and a
                            // success toast; otherwise the message itself is shown with
                            // RESULT_CANCELED, and the activity finishes either way.
                            String result = transferTask.getErrorMessage();
                            if (MediaTypes.isEmpty(result)) {
                                ShareReceiveActivity.this.setResult(-1);
                                Toast.makeText(ShareReceiveActivity.this, StringIds.transferSucceeded, Toast.LENGTH_LONG).show();
                            } else {
                                ShareReceiveActivity.this.setResult(0);
                                Toast.makeText(ShareReceiveActivity.this, result, Toast.LENGTH_LONG).show();
                            }
                            ShareReceiveActivity.this.finish();
                        }
                    });
                    transferProgressDialog.show();
                }
            });
            newInstance.setCancelCallback(new ServerListDialog.DoneCallback() {
                @Override
                public void onDone() {
                    // Cancelling the picker ends the activity with RESULT_CANCELED and starts no
                    // transfer.
                    ShareReceiveActivity.this.setResult(0);
                    ShareReceiveActivity.this.finish();
                }
            });
            newInstance.show(getSupportFragmentManager(), "LocationPickerFragment");
            return;
        }
        // Reached when no URI yielded a readable file.
        Toast.makeText(this, StringIds.noFilesReceived, Toast.LENGTH_SHORT).show();
        setResult(0);
        finish();
    }
}
