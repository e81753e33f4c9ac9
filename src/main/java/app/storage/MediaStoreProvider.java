/*
 * Presents MediaStore's external Files collection as a virtual tree. getRoot returns the path
 * "/media_store_albums/", whose listing is the distinct parent folders of matching media. Listing
 * one of those folder paths, or "/all_media_store_items/", returns the files themselves. The store
 * UUID picks the filter: images, audio, video, or a fixed set of document MIME types. Each listed
 * file carries a MediaStoreInfo with its row id, which getInfoList and openInputStream2 use to
 * rebuild a content URI; folder creation, renaming and moving return false or null.
 */
package app.storage;

import app.filesystem.OperationResult;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FilenameUtils;

/**
 * MediaStoreProvider.java
 * File operations backed by Android's MediaStore.
 */
public class MediaStoreProvider extends LocalStorageProvider
{
    /**
     * Passes the connection to the inherited setServer; no other state is set here.
     */
    public MediaStoreProvider(ServerConnection root){
        super.setServer(root);
    }

    @Override
    public OperationResult getInfo(FileEntry fileObject)
    {
        // Two lists are filled: folderObjectList for the album root and fileObjectList for any
        // other path. Only one of them is returned.
        List<FileEntry> fileObjectList = new ArrayList<FileEntry>();
        List<FileEntry> folderObjectList = new ArrayList<FileEntry>();
        Uri fileUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }else{
            fileUri = MediaStore.Files.getContentUri("external");
        }
        // UUIDs other than the three media stores keep MEDIA_TYPE_NONE. For the documents store,
        // that filter is replaced below by a MIME-type filter.
        int mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_NONE;
        if (this.store.getUuid().equals("MEDIA_STORE_IMAGES")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (this.store.getUuid().equals("MEDIA_STORE_AUDIOS")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        } else if (this.store.getUuid().equals("MEDIA_STORE_VIDEOS")) {
            mediaType = MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        }
        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.DISPLAY_NAME,MediaStore.Files.FileColumns.SIZE,MediaStore.Files.FileColumns.DATE_MODIFIED,MediaStore.Files.FileColumns.DATA
        };
        String selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + mediaType;
        String[] selectionArgs = null;
        if (this.store.getUuid().equals("MEDIA_STORE_DOCUMENTS")) {
            // Eleven ? placeholders are joined with OR, one for each MIME type in selectionArgs.
            // The two counts must stay equal for the query arguments to bind.
            selection = MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR " + MediaStore.Files.FileColumns.MIME_TYPE + "=? OR "
                    + MediaStore.Files.FileColumns.MIME_TYPE + "=?"
            ;
            selectionArgs = new String[]{
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("pdf"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("doc"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("docx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("xls"),MimeTypeMap.getSingleton().getMimeTypeFromExtension("xlsx"),
                    MimeTypeMap.getSingleton().getMimeTypeFromExtension("ppt"),MimeTypeMap.getSingleton().getMimeTypeFromExtension("pptx"),MimeTypeMap.getSingleton().getMimeTypeFromExtension("txt"),MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtx"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("rtf"), MimeTypeMap.getSingleton().getMimeTypeFromExtension("html")
            };
        }
        ContentResolver resolver = this.context.getContentResolver();
        try (Cursor cursor = resolver.query(
                fileUri, projection, selection, selectionArgs, null)
        ){
            int fileIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int displayNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.DISPLAY_NAME);
            int fileSizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int lastEditedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            while (cursor.moveToNext()) {
                // Here we'll use the column indexs that we found above.
                long id = cursor.getLong(fileIdColumn);
                String displayName = cursor.getString(displayNameColumn);
                long size = cursor.getLong(fileSizeColumn);
                long lastEdited = cursor.getLong(lastEditedColumn);
                lastEdited *= 1000;
                String path = cursor.getString(dataColumn);
                if(path == null || displayName == null){
                    continue;
                }
                // FilenameUtils.getPath gives the folder part of the path without its leading
                // prefix. This string is both the album key and the value compared with the
                // requested folder path.
                String parentPath = FilenameUtils.getPath(path);
                FileEntry parentFile = FileEntry.createLocal(parentPath,true);
                parentFile.setProtocolType(ProtocolType.ProtocolTypeMediaStore);
                // Album mode keeps one parent folder per distinct path, found by a linear scan of
                // the folders collected so far, so the cost grows with folders times rows.
                if(fileObject.getNormalizedPath().equals("/media_store_albums/")){
                    boolean isValid = true;
                    for(FileEntry item: folderObjectList){
                        if(item.getNormalizedPath().equals(parentPath)){
                            isValid = false;
                            break;
                        }
                    }
                    if(isValid){
                        folderObjectList.add(parentFile);
                    }
                }else{
                    boolean isValid = false;
                    // The all-items path accepts every row. A folder path accepts only rows whose
                    // parent path equals it exactly, so files in subfolders are not included.
                    if(fileObject.getNormalizedPath().equals("/all_media_store_items/") || fileObject.getNormalizedPath().equals(parentPath)){
                        isValid = true;
                    }
                    if(isValid){
                        // Rows whose file is gone from disk are skipped.
                        File file = new File(path);
                        if(!file.exists()){
                            isValid = false;
                        }
                    }
                    if(isValid){
                        FileEntry fileObject2 = new FileEntry();
                        fileObject2.setName(displayName);
                        fileObject2.setPath(path);
                        fileObject2.setProtocolType(this.store.getProtocolType());
                        fileObject2.setSize(size);
                        fileObject2.setLastModified(lastEdited);
                        fileObject2.setFolder(false);
                        fileObject2.setParent(parentFile);
                        MediaStoreInfo connection = new MediaStoreInfo();
                        connection.setMediaId(id);
                        connection.setDisplayName(displayName);
                        fileObject2.setConnection(connection);
                        fileObjectList.add(fileObject2);
                    }
                }
            }
        }
        if(fileObject.getNormalizedPath().equals("/media_store_albums/")){
            return new OperationResult(folderObjectList);
        }
        return new OperationResult(fileObjectList);
    }

    @Override
    public OperationResult createFolder2(FileEntry fileObject, String filename)
    {
        // Folder creation is not offered: this returns null, not a result object, so callers must
        // handle null.
        return null;
    }

    @Override
    public OperationResult renameFile(FileEntry src, String newName)
    {
        return new OperationResult( false);
    }

    @Override
    public OperationResult deleteFile(FileEntry fileObject)
    {
        // Delegates to the local implementation, which builds the HTTP streaming URL from the
        // entry's name.
        return super.deleteFile(fileObject);
    }

    @Override
    public OperationResult getRoot()
    {
        // The root is always the album view path, whatever device folders exist.
        FileEntry fileObject = new FileEntry();
        fileObject.setName(store.getName());
        fileObject.setFolder(true);
        fileObject.setPath("/media_store_albums/");
        fileObject.setProtocolType(ProtocolType.ProtocolTypeMediaStore);
        fileObject.setServerId(store.getUuid());
        return new OperationResult( fileObject);
    }

    @Override
    public OperationResult createFile(FileEntry dest, String newName)
    {
        return new OperationResult( false);
    }

    @Override
    public OperationResult getInfoList(List<FileEntry> fileObject)
    {
        // Deletes each entry through ContentResolver.delete on its row URI, ignoring the count of
        // rows removed. An entry without MediaStoreInfo throws, which ends the loop; deletions
        // made before it stay.
        Uri fileUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }else{
            fileUri = MediaStore.Files.getContentUri("external");
        }
        try
        {
            ContentResolver contentResolver = getContext().getContentResolver();
            for (FileEntry entry : fileObject)
            {
                MediaStoreInfo connectionItem = entry.getConnection();
                Uri fileItemUri = ContentUris.withAppendedId(
                        fileUri,connectionItem.getMediaId());

                contentResolver.delete(fileItemUri, null, null);
            }
            return new OperationResult(true);
        }
        catch (Exception ex)
        {
            return  new OperationResult( false,  ex);
        }
    }

    @Override
    public OperationResult listChildren(List<FileEntry> fileObject, FileEntry toFolder)
    {
        return new OperationResult( false);
    }

    @Override
    public InputStream openInputStream2(FileEntry fileObject)
            throws FileNotFoundException
    {
        // Opens the row's content URI through the resolver rather than the file path. An entry
        // without MediaStoreInfo fails with a NullPointerException, and a URI that cannot be
        // opened throws FileNotFoundException.
        Uri fileUri;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }else{
            fileUri = MediaStore.Files.getContentUri("external");
        }
        MediaStoreInfo connectionItem = fileObject.getConnection();
        Uri fileItemUri = ContentUris.withAppendedId(fileUri, connectionItem.getMediaId());
        ContentResolver contentResolver = getContext().getContentResolver();
        return contentResolver.openInputStream(fileItemUri);
    }
}
