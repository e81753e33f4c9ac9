/*
 * Implements the file service for a device storage root using java.io.File, commons-io and
 * Android's MediaStore. Listing, creating, renaming, deleting and moving work on real paths, and
 * most methods return an OperationResult holding a success flag plus data or an exception.
 * getFileInfo picks a thumbnail routine by media type, and each routine writes to a path derived
 * by FileSystemFactory.toThumbnailPath. Bytes are copied either through the inherited writeStream
 * or through a buffered loop that polls the inherited cancel flag and clears it after aborting.
 * Hidden-file filtering combines a per-instance flag with a global preference.
 */
package app.storage;

import app.files.AppPreferences;
import app.files.FileUtils2;
import app.files.StorageLocations;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.util.BitmapLoader;
import app.util.FileHelper;
import app.util.MediaTypes;

import android.content.ContentResolver;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.alrinex.ndklibs.TagLib;
import com.alrinex.ndklibs.TagObject;
import com.alrinex.ndklibs.ThumbnailGenerator;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

/**
 * LocalStorageProvider.java
 * Local file operations such as copy, move, delete, rename, etc.
 */
public class LocalStorageProvider extends AbstractFileService {
    /**
     * Set through setShowHidden. When true, dot-prefixed names are listed even if the global
     * preference hides them.
     */
    private boolean showHidden = false;
    /**
     * Decodes the image scaled to the configured thumbnail size with no rotation, writes it as PNG
     * at the store's thumbnail path and returns the bitmap. If decoding fails, the result is false
     * and carries a null bitmap. If anything throws, the exception is logged and a plain failure
     * is returned.
     */
    private OperationResult generateImageThumbnail(FileEntry fileEntry) {
        FileEntry thumbnailSync = null;
        try {
            thumbnailSync = FileSystemFactory.toThumbnailPath(fileEntry, store);
            int thumbnailSize = FileUtils2.getThumbnailSize();
            // Both bounds use the same size value, so width and height are limited alike.
            BitmapLoader bitmapLoader = new BitmapLoader(fileEntry.getNormalizedPath(),thumbnailSize,thumbnailSize,0);
            Bitmap bitmap = bitmapLoader.decode();
            if (bitmap != null) {
                bitmapLoader.saveToPng(thumbnailSync.getNormalizedPath());
            }
            boolean success = (bitmap != null);
            return new OperationResult(success, bitmap);
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return new OperationResult(false);
    }

    /**
     * Lets the native ThumbnailGenerator write a frame to the thumbnail path. It then decodes that
     * file again at thumbnail size, using the rotation the generator reported, and overwrites it
     * with the PNG result.
     */
    private OperationResult generateVideoThumbnail(FileEntry fileEntry) {
        FileEntry thumbnailSync = null;
        try {
            thumbnailSync = FileSystemFactory.toThumbnailPath(fileEntry,store);
            // The native generator writes straight to this path, so its directory has to exist
            // first.
            FileHelper.ensureParentDir(thumbnailSync.getNormalizedPath());
            int rotation = ThumbnailGenerator.generate(fileEntry.getNormalizedPath(), thumbnailSync.getNormalizedPath());
            // If the generator produced no file, control falls through to the failure result.
            if (new File(thumbnailSync.getNormalizedPath()).exists()) {
                Bitmap bitmap = null;
                try {
                    int thumbnailSize = FileUtils2.getThumbnailSize();
                    BitmapLoader bitmapLoader = new BitmapLoader(thumbnailSync.getNormalizedPath(), thumbnailSize, thumbnailSize,rotation);
                    bitmap = bitmapLoader.decode();
                    if (bitmap != null) {
                        bitmapLoader.saveToPng(thumbnailSync.getNormalizedPath());
                    }
                } catch (OutOfMemoryError e) {
                }
                return new OperationResult(bitmap != null, bitmap);
            }
        } catch (Exception e) {
            MediaTypes.logException(e);
        }
        return new OperationResult(false);
    }

    /**
     * Reads a bounded prefix of the audio file into memory and lets TagLib parse tags from it.
     * Embedded artwork is stored as the thumbnail; with no artwork field, the bundled placeholder
     * is saved as PNG instead. If artwork exists but does not decode, or no bytes were captured,
     * the method returns null, and getFileInfo turns that into a failure.
     */
    private OperationResult extractAudioArtwork(FileEntry fileEntry) {
        FileEntry thumbnailSync = null;
        thumbnailSync = FileSystemFactory.toThumbnailPath(fileEntry,store);
        // Each read takes at most 100K, so the 300K cap below can be passed by up to one chunk: a
        // read that takes the total from 250K to 350K keeps all 350K.
        byte[] buf = new byte[100 * 1024]; // 100K
        FileInputStream fis = null;
        ByteArrayOutputStream baos = null;
        long bytesRead = 0;
        byte[] rawAlbumArt = null;
        try {
            fis = new FileInputStream(new File(fileEntry.getNormalizedPath()));
            int n;
            baos = new ByteArrayOutputStream();
            while (-1 != (n = fis.read(buf))) {
                baos.write(buf, 0, n);
                bytesRead += n;
                // rawAlbumArt is set once 300K have been read, or at the end of a shorter file. On a
                // cancel or a read error it stays null, and the method returns null.
                if (bytesRead >= 300 * 1024) { //300K
                    rawAlbumArt = baos.toByteArray();
                    break;
                }
                if (cancelled) {
                    break;
                }
            }
            if (rawAlbumArt == null && !cancelled) {
                rawAlbumArt = baos.toByteArray();
            }
        } catch (IOException ioe) {
            // unreadable file: no artwork
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
                if (baos != null) {
                    baos.close();
                }
            } catch (IOException ioe1) {
            }
        }
        OperationResult fileObject = null;
        if (rawAlbumArt != null) {
            TagLib tagLib = new TagLib();
            TagObject tagObject = tagLib.parseTags(rawAlbumArt, fileEntry.getName());
            if (tagObject.artworkData != null) {
                Bitmap bitmap = BitmapFactory.decodeByteArray(tagObject.artworkData, 0, tagObject.artworkData.length);
                if (bitmap != null) {
                    try {
                        // The artwork bytes are written unchanged, in whatever format they were
                        // embedded, not re-encoded as PNG. A write failure is only logged, and the
                        // result is still success with the decoded bitmap.
                        FileUtils.writeByteArrayToFile(new File(thumbnailSync.getNormalizedPath()), tagObject.artworkData);
                    } catch (IOException ioe) {
                        MediaTypes.logException(ioe);
                    }
                    fileObject = new OperationResult(true, bitmap);
                }
            } else {
                // With no artwork field, the placeholder resource is decoded and saved, so the
                // thumbnail path still receives a file.
                Bitmap bitmap = BitmapFactory.decodeResource(this.context.getResources(), DrawableIds.audioArtworkPlaceholder);
                BitmapLoader bitmapLoader = new BitmapLoader(bitmap);
                bitmapLoader.saveToPng(thumbnailSync.getNormalizedPath());
                fileObject = new OperationResult(true, bitmap);
            }
        }
        return fileObject;
    }

    /**
     * Sets the per-instance flag read by isHiddenFile. When it is false, the global preference can
     * still reveal hidden files.
     */
    @Override
    public void setShowHidden(boolean showHidden) {
        this.showHidden = showHidden;
    }

    /**
     * Null, empty, "." and ".." names are always excluded. A dot-prefixed name is excluded only
     * when both the instance flag and the AppPreferences setting are off.
     */
    private boolean isHiddenFile(File file) {
        if (file == null) {
            return true;
        }
        String name = file.getName();
        if (name == null || name.isEmpty() || name.equals(".") || name.equals("..")) {
            return true;
        }
        return !showHidden && !AppPreferences.isShowHiddenFiles() && name.startsWith(".");
    }

    /**
     * Lists the visible entries of a local directory.
     */
    @Override
    public OperationResult getInfo(FileEntry fileEntry) {
        // Builds one FileEntry per visible child, marked as local protocol with the directory
        // entry as parent; folders get no size. A null listFiles result (path missing, not a
        // directory, or unreadable) returns failure code 20003. An exception in the middle of the
        // loop is only logged, and the partial list is returned as success.
        List<FileEntry> fileObjectList = new ArrayList<FileEntry>();
        try {
            File dir = new File(fileEntry.getNormalizedPath());
            File[] listFile = dir.listFiles();
            if (listFile != null) {
                for (File f: listFile) {
                    if( isHiddenFile(f)) {
                        continue;
                    }
                    FileEntry info = new FileEntry();
                    // The store may be unset, in which case entries carry no server id.
                    if(getStore() != null){
                        info.setServerId(getStore().getUuid());
                    }
                    info.setProtocolType(ProtocolType.ProtocolTypeLocal);
                    info.setName(f.getName());
                    info.setPath(f.getPath());
                    info.setParent(fileEntry);
                    if (f.isDirectory()) {
                        info.setFolder(true);
                    } else {
                        info.setFolder(false);
                        info.setSize(f.length());
                    }
                    info.setLastModified(f.lastModified());
                    fileObjectList.add(info);
                }
            }else{
                return new OperationResult(false,new ProviderException(fileEntry.getNormalizedPath()+ " doesn't exist!", 20003));
            }
        } catch (Exception ex) {
            Log.d("contentsOfDirectorySync",ex.toString());
        }
        return new OperationResult(fileObjectList);
    }

    @Override
    public OperationResult searchFiles(FileEntry fileEntry, String filename, Set<String> filterExtensions, FileSystem.FileCallback callback) {
        // Searches the MediaStore Files collection by display name and passes the matches to the
        // callback. The returned result itself carries no data.
        List<FileEntry> fileObjectList = new ArrayList<FileEntry>();
        Uri fileUri;
        // VOLUME_EXTERNAL exists only from Android Q; older releases use the same volume name as a
        // literal.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q){
            fileUri = MediaStore.Files.getContentUri(MediaStore.VOLUME_EXTERNAL);
        }else{
            fileUri = MediaStore.Files.getContentUri("external");
        }

        String[] projection = new String[] {
                MediaStore.Files.FileColumns._ID,MediaStore.Files.FileColumns.DISPLAY_NAME,MediaStore.Files.FileColumns.SIZE,MediaStore.Files.FileColumns.DATE_MODIFIED,MediaStore.Files.FileColumns.DATA
        };
        String selection = MediaStore.Files.FileColumns.DISPLAY_NAME + " LIKE ?";
        // The name is wrapped in % for a substring LIKE match. Any % or _ inside the name also
        // acts as a wildcard, so "a_b" also matches "axb".
        String[] selectionArgs = new String[]{"%" + filename + "%"
        };
        ContentResolver resolver = this.context.getContentResolver();

        try (Cursor cursor = resolver.query(
                fileUri, projection, selection, selectionArgs, null)
        ){
            // A null cursor still triggers the callback, with an empty list.
            if (cursor == null) {
                callback.onResults(fileObjectList);
                return new OperationResult();
            }
            int fileIdColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns._ID);
            int displayNameColumn = cursor.getColumnIndexOrThrow(
                    MediaStore.Files.FileColumns.DISPLAY_NAME);
            int fileSizeColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.SIZE);
            int lastEditedColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATE_MODIFIED);
            int dataColumn = cursor.getColumnIndexOrThrow(MediaStore.Files.FileColumns.DATA);
            // The root entry is null-checked below, so a root result without data only turns off
            // the whole-store shortcut.
            FileEntry rootFile =  (FileEntry)this.getRoot().data;
            while (cursor.moveToNext()) {
                // Here we'll use the column indexs that we found above.
                long id = cursor.getLong(fileIdColumn);
                String displayName = cursor.getString(displayNameColumn);
                long size = cursor.getLong(fileSizeColumn);
                long lastEdited = cursor.getLong(lastEditedColumn);
                // DATE_MODIFIED is in seconds; multiplying by 1000 gives milliseconds like
                // File.lastModified, e.g. 1500 becomes 1500000.
                lastEdited *= 1000;
                String path = cursor.getString(dataColumn);
                if(path == null || displayName == null){
                    continue;
                }
                FileEntry parentFile = FileEntry.createLocal(FilenameUtils.getFullPath(path),true);
                parentFile.setProtocolType(ProtocolType.ProtocolTypeMediaStore);
                boolean isValid = false;
                // A search from the store root accepts every row. Otherwise the row's path must
                // contain the searched folder path anywhere, which also takes in files in its
                // subfolders.
                if((rootFile != null && fileEntry.getNormalizedPath().equals(rootFile.getNormalizedPath())) || path.contains(fileEntry.getNormalizedPath())){
                    isValid = true;
                }
                if(isValid){
                    // Rows for files no longer on disk are dropped.
                    File file = new File(path);
                    if(!file.exists()){
                        isValid = false;
                    }
                }
                if(isValid){
                    FileEntry fileObject = new FileEntry();
                    fileObject.setName(displayName);
                    fileObject.setPath(path);
                    fileObject.setProtocolType(this.store.getProtocolType());
                    fileObject.setServerId(this.store.getUuid());
                    fileObject.setSize(size);
                    fileObject.setLastModified(lastEdited);
                    fileObject.setFolder(false);
                    fileObject.setParent(parentFile);
                    // The MediaStore row id travels with the entry, so MediaStoreProvider can
                    // rebuild a content URI for delete and open.
                    MediaStoreInfo connection = new MediaStoreInfo();
                    connection.setMediaId(id);
                    connection.setDisplayName(displayName);
                    fileObject.setConnection(connection);
                    fileObjectList.add(fileObject);
                }
            }
        }
        callback.onResults(fileObjectList);
        return new OperationResult();
    }

    @Override
    public OperationResult createFolder2(FileEntry fileEntry, String filename) {
        // Checks that the given entry's path is writable, then creates an empty file named
        // filename there through createNewFile. The name is appended to the normalized path
        // directly, so that path must end with a separator. If the name already exists,
        // createNewFile returns false and a plain failure is returned.
        try {
            File dir = new File(fileEntry.getNormalizedPath());
            if(!dir.canWrite()){
                String message = "Insufficient SDCard write permission.";
                return new OperationResult(false, new ProviderException(message, 12001));
            }
            String folderPath = fileEntry.getNormalizedPath() + filename;
            File folder = new File(folderPath);
            boolean success = folder.createNewFile();
            if (!success) {
                Log.d("createFolderSync","Failed to create folder");
                return new OperationResult(false);
            } else {
                return new OperationResult();
            }
        } catch (Exception ex) {
            Log.d("createFolderSync",ex.toString());
            return new OperationResult(false, ex);
        }
    }

    @Override
    public OperationResult copyFile(FileEntry src, FileEntry dest, ProgressListener2 progressListener) {
        // Only plain files are accepted. The bytes are streamed through the inherited writeStream,
        // along with the source's size and modification time.
        try {
            if(src.isFolder()){
                return new OperationResult(false);
            }
            File localFile = new File(src.getNormalizedPath());
            // The defaults 0 and -1 stay if reading the metadata throws. For a missing file, the
            // FileInputStream below throws instead, and the outer catch returns failure.
            long lastModify = 0,fileSize = -1;
            try{
                lastModify = localFile.lastModified();
            }catch (Exception e){

            }
            try{
                fileSize = localFile.length() ;
            }catch (Exception e){
            }
            return super.writeStream(new FileInputStream(localFile),fileSize,lastModify,dest,progressListener);
        } catch (Exception ex) {
            return new OperationResult(false, ex);
        }
    }

    @Override
    public OperationResult renameFile(FileEntry src, String newName) {
        // Creates a directory named newName inside src's own path through mkdirs and returns a
        // cloned entry for it. The entry's parent is src and its path ends with "/".
        FileEntry newFileObject = src.clone();
        try {
            String newPath = src.getNormalizedPath() + newName + "/";
            newFileObject.setParent(src);
            newFileObject.setPath(newPath);
            newFileObject.setName(newName);
            File file = new File(newPath);
            // Writability is checked on src before mkdirs; the failure result still carries the
            // prepared entry.
            if(!new File(src.getNormalizedPath()).canWrite()){
                String message = "Insufficient SDCard write permission.";
                return new OperationResult(false, newFileObject, new ProviderException(message, 12001));
            }
            // mkdirs returns false when the directory already exists, so an existing name reports
            // failure.
            if (file.mkdirs()) {
                return new OperationResult(newFileObject);
            }
            return new OperationResult(false, newFileObject , null);
        } catch (Exception e) {
            return new OperationResult(false, newFileObject , null);
        }
    }

    @Override
    public OperationResult deleteFile(FileEntry fileEntry) {
        // Builds an HTTP URL from the local IP address, the configured server port and the entry's
        // URL-encoded name; only the name is used, not its folder. For example, "my song.mp3" is
        // appended as my%20song.mp3.
        try {
            String localIpAddress = FileUtils2.getLocalIpAddress(getContext());
            StringBuffer streamableURL = new StringBuffer();
            int port = FileUtils2.getServerPort();
            streamableURL.append("http://");
            streamableURL.append(localIpAddress);
            streamableURL.append(":");
            streamableURL.append(port);
            streamableURL.append("/");
            streamableURL.append(Uri.encode(fileEntry.getName()));
            return new OperationResult(true, streamableURL.toString());
        } catch (Exception e) {
            Log.d("Streamable URL", e.toString());
            return new OperationResult(false, e);
        }
    }

    /**
     * Returns the root folder of this local store.
     */
    @Override
    public OperationResult getRoot() {
        // Storage roots are keyed by store UUID. An unknown UUID is logged and answered with a
        // result built without arguments and without a root entry.
        Map<String, File> allPaths = StorageLocations.getStorageRoots(context);
        File file = allPaths.get(store.getUuid());
        if (file == null) {
            MediaTypes.logDebug("[ERROR] ==>>> Cannot open local file root");
            return new OperationResult();
        }
        FileEntry fileObject = new FileEntry();
        fileObject.setName(store.getName());
        fileObject.setPath(file.getPath());
        fileObject.setFolder(true);
        fileObject.setProtocolType(ProtocolType.ProtocolTypeLocal);
        fileObject.setServerId(store.getUuid());
        return new OperationResult(fileObject);
    }

    @Override
    public OperationResult createFile(FileEntry dest, String newName) {
        // Renames the file at dest to newName inside dest's parent folder, after checking that
        // dest itself is writable. If there is no parent, the resulting exception is caught and
        // its message returned in the failure.
        try {
            File fromFile = new File(dest.getNormalizedPath());
            if(!fromFile.canWrite()){
                String message = "Insufficient SDCard write permission.";
                return new OperationResult(false, new ProviderException(message, 12001));
            }
            String newPath = FilenameUtils.concat(dest.getParent().getNormalizedPath(),newName);
            File toFile = new File(newPath);
            boolean success = fromFile.renameTo(toFile);
            if (success) {
                return new OperationResult(true);
            } else {
                return new OperationResult(false);
            }
        } catch (Exception ex) {
            Log.d("rename",ex.toString());
            return new OperationResult(false, ex.getLocalizedMessage());
        }
    }

    @Override
    public OperationResult getInfoList(List<FileEntry> filenames){
        // Deletes each listed entry recursively, in list order. The first unwritable entry or
        // failed deletion stops the loop, and entries deleted before it stay deleted.
        try {
            for (FileEntry entry : filenames) {
                File fileDirectory=new File(entry.getNormalizedPath());
                if(!fileDirectory.canWrite()){
                    String message = "Insufficient SDCard write permission.";
                    return new OperationResult(false, new ProviderException(message, 12001));
                }
                boolean success = FileHelper.deleteRecursively(fileDirectory);
                if (!success) {
                    return new OperationResult(false);
                }
            }
            return new OperationResult(true);
        } catch (Exception ex) {
            Log.d("delete",ex.toString());
            return new OperationResult(false, ex);
        }
    }

    @Override
    public OperationResult listChildren(List<FileEntry> filenames, FileEntry dest) {
        // Moves each entry into dest by appending its name to dest's normalized path. commons-io
        // throws if the target already exists; the first exception ends the loop, and earlier
        // moves are kept.
        try {
            for (FileEntry entry : filenames) {
                File sourceFile = new File(entry.getNormalizedPath());
                File destDir = null;
                if(entry.isFolder()){
                    destDir = new File(dest.getNormalizedPath() + entry.getName() + "/");
                }else{
                    destDir = new File(dest.getNormalizedPath() + entry.getName());
                }
                if(entry.isFolder()){
                    FileUtils.moveDirectory(sourceFile, destDir);
                }else{
                    FileUtils.moveFile(sourceFile, destDir);
                }
            }
            return new OperationResult(true);
        } catch (Exception ex) {
            Log.d("move",ex.toString());
            return new OperationResult(false, ex);
        }
    }

    /**
     * generate thumbnail
     */
    @Override
    public OperationResult getFileInfo(FileEntry fileEntry) {
        // Chooses a thumbnail routine from the file name's media type. A missing file, an
        // unrecognized type or a null from the audio routine all end as a plain failure.
        OperationResult fileObject = null;
        if(new File(fileEntry.getNormalizedPath()).exists()){
            if (app.util.MediaTypes.isImage(fileEntry.getName())) {
                fileObject = generateImageThumbnail(fileEntry);
            } else if (app.util.MediaTypes.isAudio(fileEntry.getName())) {
                fileObject = extractAudioArtwork(fileEntry);
            } else if (app.util.MediaTypes.isVideo(fileEntry.getName())) {
                fileObject = generateVideoThumbnail(fileEntry);
            }
        }
        if(fileObject == null){
            return new OperationResult(false);
        }
        return fileObject;
    }

    /**
     * copy file from source into dest, reporting progress
     */
    @Override
    public OperationResult moveFileWithListener(FileEntry src, FileEntry dest, ProgressListener2 progressListener)
    {
        File destFile = null;
        OutputStream output = null;
        FileInputStream input = null;
        try {
            // The source stays in place: a file with the same base name is written into dest,
            // whose normalized path must end with a separator.
            String newPath = dest.getNormalizedPath() + FilenameUtils.getName(src.getNormalizedPath());
            // Copying onto its own path returns success with src unchanged, before any output
            // stream is opened.
            if (src.getNormalizedPath().equals(newPath)) {
                return  new OperationResult(true, src);
            }
            int BUF_SIZE = 60000;

            destFile = new File(newPath);

            output = FileHelper.createOutputStream(new File(newPath));

            // Holds the percent at the last progress report; reports are sent only when progress
            // has grown by at least one whole percent.
            double lastProgressPercent = 0;
            {

                File file = new File(src.getNormalizedPath());

                long dotOffsetMediaSize = file.length();

                input=new FileInputStream(file);

                byte[] buffer = new byte[BUF_SIZE];

                long offset = 0;

                while (true) {

                    long actualReadSize = 0;

                    actualReadSize = input.read(buffer);

                    // The cancel flag is checked after every read and before writing. On cancel,
                    // the partial destination is deleted and the inherited flag is reset, so the
                    // next operation starts uncancelled.
                    if (isCancelled())
                    {

                        try
                        {
                            output.close();
                            destFile.delete();
                        }
                        catch (Exception e)
                        {

                        }

                        try
                        {
                            input.close();
                        }
                        catch (Exception e)
                        {

                        }

                        setCancelled(false);

                        return  new OperationResult(false);
                    }

                    // read returns -1 at end of stream; a result of 0 also ends the copy.
                    if (actualReadSize <= 0)
                    {

                        break;
                    };

                    offset += (long)actualReadSize;

                    try {
                        output.write(buffer, 0, (int)actualReadSize);
                    }
                    catch (Exception e)
                    {

                        try
                        {
                            output.close();
                            destFile.delete();

                        }
                        catch (Exception e2)
                        {

                        }

                        try
                        {
                            input.close();

                        }
                        catch (Exception e2)
                        {

                        }

                        setCancelled(false);

                        return new OperationResult(false, e);
                    }

                    if (progressListener != null && dotOffsetMediaSize > 0)
                    {
                        // The long division happens before the value becomes a double. For a
                        // 10,000,000-byte file read in 60,000-byte chunks, the first read gives
                        // 6,000,000/10,000,000 = 0; the second gives 1 and triggers the first
                        // report. Empty files never report, because the size check guards the
                        // division.
                        double percent = 100L * offset / dotOffsetMediaSize;

                        if (percent - lastProgressPercent >= 1)
                        {
                            progressListener.onProgress(offset, dotOffsetMediaSize);

                            lastProgressPercent = percent;
                        }
                    }
                }

                // A failed close counts as a failed copy: the destination is deleted and the input
                // closed.
                try
                {
                    output.close();
                }
                catch (Exception e)
                {
                    destFile.delete();
                    IOUtils.closeQuietly(input);
                    return new OperationResult(false, e);
                }

                try
                {
                    input.close();
                }
                catch (Exception e)
                {
                }

                // The returned entry is a clone of dest renamed to src's name, with dest as
                // parent, marked as a file.
                FileEntry fileEntry = dest.clone();
                fileEntry.setName(src.getName());
                fileEntry.setPath(dest.getNormalizedPath()  + src.getName());
                fileEntry.setParent(dest);
                fileEntry.setFolder(false);
                return new OperationResult(true, fileEntry);
            }
        } catch (Exception ex) {
            IOUtils.closeQuietly(input);
            IOUtils.closeQuietly(output);
            // destFile is always set before output is opened, so this check only deletes once
            // output creation succeeded and never calls delete on null.
            if (output != null) {
                destFile.delete();
            }
            return new OperationResult(false, ex);
        }
    }

    @Override
    public InputStream openInputStream2(FileEntry fileEntry)
            throws FileNotFoundException {
        // A null normalized path returns null instead of throwing; a missing file throws
        // FileNotFoundException.
        if (fileEntry.getNormalizedPath() == null) {
            return null;
        }
        return new FileInputStream(new File(fileEntry.getNormalizedPath()));
    }
}
