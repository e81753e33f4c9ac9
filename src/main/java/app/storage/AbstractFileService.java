/*
 * Shared base for a FileSystem implementation. It provides a recursive folder search that reports
 * transformed entries to a callback, a writer that copies a stream into a local file with progress
 * and cancellation, a thumbnail builder, and wrappers that run each operation as an AsyncTask on
 * AppConstants.executor. The tasks hold the service weakly. When a task finishes, is cancelled or
 * reports progress, the outcome goes to the FileOperation set through setHandler. The search and
 * writeStream both read one cancelled flag, and writeStream clears it when it stops early.
 * getInfo, copyFile and the other FileSystem calls made by the search and the tasks are left to
 * the implementations of this abstract class.
 */
package app.storage;

import app.files.FileTypeResolver;
import app.filesystem.FileOperation;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.filesystem.TransferProgress;
import app.files.FileUtils2;
import app.model2.AppConstants;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.util.BitmapLoader;
import app.util.FileHelper;
import app.util.MediaTypes;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;

abstract public class  AbstractFileService implements FileSystem {

    /**
     * Set through setContext; getHttpUrl uses it to look up the local IP address.
     */
    protected Context context = null;
    /**
     * Connection whose options isSearchable reads and which getFileInfo passes when mapping
     * thumbnail and cache paths; it must be set before either runs.
     */
    protected ServerConnection store = null;
    /**
     * Receiver of task outcomes; if it is null when a task reports back, the outcome is logged and
     * dropped.
     */
    protected FileOperation handler = null;
    /**
     * Cancellation flag shared by scanFolder and writeStream; writeStream resets it to false after
     * acting on it, so one cancel stops a single transfer.
     */
    protected boolean cancelled = false;
    /**
     * Normalized folder paths already scanned; searchFiles replaces this with the caller's set, so
     * that set is filled during the search.
     */
    private Set visited = new HashSet();
    /**
     * Search callback that receives results and transforms entries; it is only set by searchFiles.
     */
    private FileCallback listener = null;
    private boolean running;
    private FileEntry root;

    /**
     * Passes each listed entry through the search callback's resolve; a null return drops the
     * entry from the results, and with no callback the entry is kept unchanged.
     */
    private FileEntry applyTransform(FileEntry entry){
        FileEntry result = entry;
        if(listener != null) {
            result = listener.resolve(entry);
        }
        return result;
    }

    // recursively lists folders and reports matching entries to the listener
    private void scanFolder(FileEntry root) {
        // The listener must be non-null here; scanFolder is only reached through searchFiles. The
        // search stops when either the flag is set or the listener reports isCancelled.
        if(isCancelled() || listener.isCancelled()) {
            Log.d("FolderListFragment", "Search Cancelled");
            return;
        }

        // The path is marked visited before its children are listed, so isSearchable rejects any
        // child that leads back to an already scanned folder with the same normalized path.
        if(root != null && root.isFolder()) {
            String path = root.getNormalizedPath();
            visited.add(path);

            List result = new ArrayList();
            List files = (List)getInfo(root).data;
            // A null or empty listing ends this branch without reporting anything.
            if(files == null || files.size() <= 0) {
                return;
            }

            FileEntry transformed;
            List folders = new ArrayList();
            // Every child is offered to the transform, files and folders alike, but only folders
            // that pass isSearchable are queued for recursion.
            for (Object object : files) {
                FileEntry file = (FileEntry) object;
                transformed = applyTransform(file);
                if(transformed != null) result.add(transformed);
                if (file.isFolder())
                    if (isSearchable(file)) folders.add(file);
            }
            // Results are delivered in one batch per folder, before any subfolder is entered, so
            // parent matches reach the callback first.
            if(result.size() > 0) listener.onResults(result);

            // Cancellation is checked again after reporting, so a callback that cancels in
            // onResults prevents the descent into subfolders.
            if (isCancelled() || listener.isCancelled()) {
                Log.d("FolderListFragment", "Search Cancelled");
                return;
            }

            for (Object object : folders) {
                FileEntry file = (FileEntry) object;
                // An exception in one subfolder is swallowed so its siblings are still scanned.
                try {
                    scanFolder(file);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * A folder is excluded when its name is in the list, when it was already visited, or when the
     * server is a Darwin one and the folder name has an extension.
     */
    private boolean isSearchable(FileEntry file) {
        // system folders that are never searched
        String[] bl = {"Applications", "dev", "proc", "etc", "system", "cache",
                "mnt", "sys", "devices", "System", "private", "Volumes",
                "var","Library", "usr", "Macintosh HD", };

        String name = file.getName();
        for (int i = 0; i < bl.length; i++) {
            // The match is exact and case-sensitive, which is why both "system" and "System" are
            // listed.
            if (bl[i].equals(name))
                return false;
        }

        if (visited.contains(file.getNormalizedPath()))
            return false;

        // Requires store to be set. The option is lowercased before the check, so "Darwin" and
        // "DARWIN" both match.
        String serverType = (String)store.getOptions().get("SMB_SERVER_OS_TYPE");
        if(serverType != null && serverType.toLowerCase().contains("darwin")) {
            // FilenameUtils takes the text after the last dot in the final name, so a folder like
            // "/a/Photos.photoslibrary" yields "photoslibrary" and is skipped; an empty extension
            // lets the folder through.
            String ext = FilenameUtils.getExtension(file.getNormalizedPath());
            if(ext != null && !ext.equals("")) return false;
        }
        return true;

    }

    /**
     * Checks the destination as a local java.io.File. It returns false only when the destination
     * already matches the source in size and in modification time within one second; otherwise it
     * deletes any existing destination and returns true.
     */
    @Override
    public boolean canMove(FileEntry source, FileEntry destination) {
        // first check if destination exists
        File destinationFile = new File(destination.getNormalizedPath());

        if (destinationFile.exists()) {

            // check if it's the same file
            long sourceLastModified = source.getLastModified();
            long destLastModified = destinationFile.lastModified();

            // Example: the source was modified at 10000 ms and the destination at 10800 ms, so the
            // difference is 800 and counts as too close; at 11500 ms the difference is 1500 and
            // the destination would be deleted.
            long lastModifiedDiff = Math.abs(destLastModified
                    - sourceLastModified);

            // assume millis last modified diff not exceeding one second
            boolean isTooClose = lastModifiedDiff <= 1000L;
            boolean hasSameSize = destinationFile.length() == source
                    .getSize();

            if (isTooClose && hasSameSize) {
                // no move / copy and return immediately
                return false;
            }

            // otherwise remove the outdated destination
            destinationFile.delete();
        }

        return true;
    }

    @Override
    public void setPaused(boolean paused) {
        // Stores the argument as-is in running, which isRunning returns.
        running = paused;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    /**
     * Copies the stream into the local file at nativeFile's path and stamps it with lastmodified.
     * The input is read in 60000-byte chunks and closed on every path. A partial file is deleted
     * on cancellation or failure. A length of zero or less skips copying and only creates an empty
     * file.
     */
    protected OperationResult writeStream(InputStream is, long length,
                                          long lastmodified, FileEntry nativeFile, ProgressListener2 callback) {
        // Reduces length to its sign (-1, 0 or 1); only a positive length enters the copy loop.
        int len = length < 0 ? -1 : length == 0 ? 0 : 1;
        long totsize = 0;
        if (len > 0) {
            File file = null;
            OutputStream os = null;
            try {
                // A null stream with a positive length returns success without creating a file.
                if (is == null)
                    return new OperationResult(true);

                boolean largeFile = isLargeFile(length);
                file = new File(nativeFile.getNormalizedPath());
                os = FileHelper.createOutputStream(file);

                int bytesRead = -1;
                byte[] buffer = new byte[60000];
                double percentage = 0;
                long prev_bytes = 0;
                long next_bytes = 0;

                do {
                    // Cancellation is checked before each read and again after each successful
                    // read, so a cancel stops the copy within one chunk.
                    if (isCancelled()) {
                        try {
                            os.close();
                            File f = new File(file.getPath());
                            f.delete();
                        } catch (Exception e) {
                        }
                        try {
                            is.close();
                        } catch (Exception e) {
                        }

                        // Clearing the flag here leaves the service ready for the next transfer
                        // once this one has been abandoned.
                        setCancelled(false);
                        return new OperationResult();
                    }

                    try {
                        bytesRead = is.read(buffer);
                    } catch (Exception e) {
                        // A read failure is turned into a ProviderException with a localized label
                        // and the code 2251, rather than the original exception.
                        try {
                            os.close();
                            File f = new File(file.getPath());
                            f.delete();
                        } catch (Exception e1) {
                        }

                        try {
                            is.close();
                        } catch (Exception e2) {
                        }

                        setCancelled(false);
                        return new OperationResult(false,
                                new ProviderException(FileTypeResolver.getLabel(
                                        StringIds.stringLowerR3)
                                        , 2251));
                    }

                    if (bytesRead > 0) {
                        if (isCancelled()) {
                            try {
                                os.close();
                                File f = new File(file.getPath());
                                f.delete();
                            } catch (Exception e) {
                            }
                            try {
                                is.close();
                            } catch (Exception e) {
                            }

                            setCancelled(false);
                            return new OperationResult();
                        }

                        os.write(buffer, 0, bytesRead);
                        totsize += bytesRead;

                        // large files report every 4 MB, others every whole percent
                        if (callback != null && len > 0) {
                            if (largeFile) {
                                next_bytes = totsize;
                                // Above 524288000 bytes, progress fires after each further 4194304
                                // bytes (4 MB) or when the total reaches length; prev_bytes holds
                                // the byte count at the last report.
                                if (next_bytes - prev_bytes >= 1024 * 1024 * 4
                                        || next_bytes == length){
                                    callback.onProgress(totsize, length);
                                    prev_bytes = next_bytes;
                                }
                            } else {
                                // Below that size prev_bytes holds the last reported percentage
                                // instead. The long division truncates before conversion to
                                // double, so for length 200000 the first 60000-byte read gives 30
                                // and is reported, and 120000 then gives 60.
                                percentage = (100 * totsize) / length;
                                if (percentage - prev_bytes >= 1){
                                    callback.onProgress(totsize, length);
                                    prev_bytes = (long)percentage;
                                }
                            }
                        }
                    }

                } while (bytesRead > 0);
            } catch (Exception e) {
                // os is non-null only once the file has been opened for writing, so a failure
                // before that deletes nothing.
                if (os != null) {
                    IOUtils.closeQuietly(os);
                    file.delete();
                }
                IOUtils.closeQuietly(is);
                return new OperationResult(false, e);
            }
            try {
                os.close();
            } catch (Exception e) {
            }
            try {
                is.close();
            } catch (Exception e) {
            }
            // The timestamp is applied after the stream is closed, because closing may update the
            // modification time; if setting it fails, the failure is only logged.
            try {
                if (file.exists())
                    file.setLastModified(lastmodified);
            } catch (Exception e) {
                try{
                    Log.d("",e.toString(),e);
                }catch(Exception e1){
                    return new OperationResult(false, e1);
                }
            }
            return new OperationResult(true);
        }

        // Path for a length of zero or less: an empty file is created and failures are ignored.
        try {
            File file = new File(nativeFile.getNormalizedPath());
            file.createNewFile();
        } catch (Exception e) {
        }
        try {
            is.close();
        } catch (Exception e) {
        }
        try {
            return new OperationResult();
        } catch (Exception e) {
            return new OperationResult(false, e);
        }
    }

    public Context getContext(){
        return context;
    }

    public boolean isRunning() {
        return running;
    }

    public ServerConnection getStore() {
        return store;
    }

    /**
     * 524288000 bytes is 500 MiB; writeStream switches from per-percent to per-4-MB progress above
     * it.
     */
    protected boolean isLargeFile(long len) {
        return len > 524288000L;
    }

    /**
     * Builds a link on this device's local IP and backup server port from the entry's name only.
     * For example, "my file.txt" becomes ".../my%20file.txt" because Uri.encode escapes the space.
     * Any exception is logged and returned as a failed result.
     */
    public OperationResult getHttpUrl(FileEntry entry) {
        try{
            String ip = FileUtils2.getLocalIpAddress(getContext());
            StringBuffer sb = new StringBuffer();
            sb.append("http://").append(ip)
                    .append(":"+FileUtils2.getBackupServerPort())
                    .append("/")
                    .append(Uri.encode(entry.getName()));

            return new OperationResult(true, sb.toString());
        }catch(Exception e){
            MediaTypes.logException(e);
            return new OperationResult(false, e);
        }
    }

    /**
     * Runs the whole scan synchronously on the calling thread and returns only after the recursion
     * finishes; matches reach the callback as they are found, not through the returned result.
     */
    @Override
    public OperationResult searchFiles(FileEntry path, String pattern, Set<String> visited, FileCallback callback) {
        root = path;
        listener = callback;
        // The caller's set replaces the field, so passing the same set across calls skips folders
        // scanned earlier.
        this.visited = visited;

        scanFolder(path);

        return new OperationResult();
    }

    @Override
    public boolean scanFile(FileEntry path, long hitCount, ByteFilter pattern) {
        return false;
    }

    @Override
    public FileOperation getHandler() {
        return handler;
    }

    @Override
    public void setDisplayName(FileEntry entry, String displayName) {
        // Runs createFile(entry, displayName) on the executor; the outcome reaches the handler
        // through RenameTask.
        new RenameTask(this, entry, displayName).executeOnExecutor(AppConstants.executor, new FileEntry[0]);
    }

    @Override
    public void deleteFiles(List entries) {
        // Runs getInfoList on the given entries in the background; the empty array is ignored
        // because DeleteTask holds its own list.
        new DeleteTask(this, entries).executeOnExecutor(AppConstants.executor, new FileEntry[0]);
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void invalidate(FileEntry entry) {
        // Lists the entry's children again in the background with getInfo, and the listing goes to
        // the handler.
        new ListTask(this).executeOnExecutor(AppConstants.executor, new FileEntry[]{entry});
    }

    @Override
    public void moveFile(FileEntry source, FileEntry destination) {
        // Runs copyFile(source, destination) in the background, with progress published through
        // DownloadTask.
        new DownloadTask(this).executeOnExecutor(AppConstants.executor, new FileEntry[]{source, destination});
    }

    @Override
    public void setServer(ServerConnection server) {
        this.store = server;
    }

    @Override
    public void setHandler(FileOperation handler) {
        this.handler = handler;
    }

    /**
     * Only raises the flag; a running scan or writeStream notices it at its next check.
     */
    @Override
    public void cancel() {
        setCancelled(true);
    }

    @Override
    public void setShowHidden(boolean flag) {

    }

    @Override
    public void setContext(Context context) {
        this.context = context;
    }

    @Override
    public void moveFiles(List entries, FileEntry targetFolder) {
        // Runs listChildren(entries, targetFolder) in the background through MoveTask.
        new MoveTask(this, entries, targetFolder).executeOnExecutor(AppConstants.executor, new FileEntry[0]);
    }

    /**
     * Copies the entry into the store's cache path, decodes it as a square bitmap at the thumbnail
     * size, and saves it as PNG at the thumbnail path. A non-null bitmap is returned on success; a
     * missing cached copy or an exception gives a failed result.
     */
    @Override
    public OperationResult getFileInfo(FileEntry path) {

        try{
            int targetSize = FileUtils2.getThumbnailSize();
            FileEntry dest = FileSystemFactory.toThumbnailPath(path, store);
            FileEntry orig = FileSystemFactory.toCachePath(path, store);

            // The null listener means this copy reports no progress; it runs on the calling
            // thread.
            copyFile(path, orig, null);

            // Decoding only runs if the copy left a file at the cache path; otherwise the method
            // falls through to a failed result.
            if(new File(orig.getNormalizedPath()).exists()) {

                BitmapLoader loader = new BitmapLoader(orig.getNormalizedPath(), targetSize, targetSize, 0);
                Bitmap bmp = loader.decode();
                if(bmp != null){
                    loader.saveToPng(dest.getNormalizedPath());
                }
                return new OperationResult(bmp != null, bmp);
            }

        }catch(Exception e){
            MediaTypes.logException(e);
        }
        return new OperationResult(false);
    }

    @Override
    public void setFileName2(FileEntry entry, String name) {
        // Runs renameFile(entry, name) in the background through CreateFolderTask.
        new CreateFolderTask(this, entry, name).executeOnExecutor(AppConstants.executor, new FileEntry[0]);
    }

    @Override
    public InputStream openInputStream2(FileEntry path) throws IOException {
        throw new IOException("Not Implemented");
    }

    @Override
    public void duplicateFile(FileEntry source, FileEntry target) {
        // Runs moveFileWithListener(source, target) in the background, with progress published
        // through UploadTask.
        new UploadTask(this).executeOnExecutor(AppConstants.executor, new FileEntry[]{source, target});
    }


    /**
     * Base task that reports to the owner's FileOperation handler on the main thread. The owner is
     * held through a WeakReference, so a pending task does not keep the service alive. If the
     * owner or its handler is gone, each callback logs and does nothing.
     */
    private abstract class HandlerAsyncTask extends AsyncTask {

        protected WeakReference ownerRef = null;

        public HandlerAsyncTask(FileSystem owner) {
            ownerRef = new WeakReference(owner);
        }

        protected void handleCancelled(OperationResult result) {
            super.onCancelled(result);

            // The owner and its handler are looked up again at each callback, so a handler
            // replaced while the task runs receives the outcome.
            if (ownerRef == null || ownerRef.get() == null ||
                    (((FileSystem) ownerRef.get())).getHandler() == null) {
                Log.d("WrapperImplBase"
                        , "Not found correct handler");
                return;
            }

            ((FileSystem) ownerRef.get()).getHandler().execute(
                    (FileSystem) ownerRef.get(),
                    FileOperation.OperationStatus.Cancelled,
                    null);
        }

        protected void handlePostResult(OperationResult result) {
            super.onPostExecute(result);

            if (ownerRef == null || ownerRef.get() == null ||
                    (((FileSystem) ownerRef.get())).getHandler() == null) {
                Log.d("WrapperImplBase"
                        , "Not found correct handler");
                return;
            }

            // On success the handler gets result.data, otherwise result.error; a null result is
            // reported as Failed with null data.
            Object data = null;

            if (result != null) {
                data = (result.success) ? result.data
                        : result.error;
            }

            FileOperation.OperationStatus status = result != null
                    && result.success
                    ? FileOperation.OperationStatus.Successed
                    : FileOperation.OperationStatus.Failed;

            ((FileSystem) ownerRef.get()).getHandler().execute(
                    (FileSystem) ownerRef.get(),
                    status,
                    data);

        }

        /**
         * Only the first progress value is forwarded, to the handler's onPrepare; the progress
         * listeners always publish exactly one.
         */
        protected void handleProgress(TransferProgress... values) {
            super.onProgressUpdate(values);

            if (ownerRef == null || ownerRef.get() == null ||
                    (((FileSystem) ownerRef.get())).getHandler() == null) {
                Log.d("WrapperImplBase"
                        , "Not found correct handler");
                return;
            }

            ((FileSystem) ownerRef.get()).getHandler().onPrepare(
                    (FileSystem) ownerRef.get(), values[0]);
        }

        /**
         * AsyncTask calls this instead of onPostExecute when the task is cancelled, so the handler
         * gets Cancelled with no data.
         */
        @Override
        protected void onCancelled(Object result) {
            handleCancelled((OperationResult) result);
        }

        @Override
        protected void onPostExecute(Object result) {
            handlePostResult((OperationResult) result);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FileSystem owner = (FileSystem) ownerRef.get();
        }

        @Override
        protected void onProgressUpdate(Object[] values) {
            handleProgress((TransferProgress[]) values);
        }
    }

    /**
     * Background copyFile of params[0] to params[1], with byte progress turned into
     * TransferProgress updates.
     */
    private class DownloadTask extends HandlerAsyncTask {

        public DownloadTask(FileSystem owner) {
            super(owner);
        }

        /**
         * The cast works because moveFile passes a real FileEntry[], which raw varargs hands
         * through as the params array unchanged.
         */
        @Override
        protected Object doInBackground(Object[] params) {
            return downloadInBackground((FileEntry[]) params);
        }

        /**
         * Any exception thrown by the copy, including a missing owner, becomes a failed result
         * instead of escaping the background thread.
         */
        protected OperationResult downloadInBackground(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get())
                        .copyFile(params[0],
                                params[1], new DownloadProgressListener());
            } catch (Exception e) {
                Log.d("download", e.toString());
                return new OperationResult(false, e);
            }
        }

        private class DownloadProgressListener
                implements ProgressListener2 {

            /**
             * Fills every position-related field with position and every size field with max;
             * publishProgress moves the update to the main thread, where handleProgress forwards
             * it.
             */
            @Override
            public void onProgress(long position, long max) {
                TransferProgress progress = new TransferProgress();
                progress.total = max;
                progress.limit = max;
                progress.current = position;
                progress.currentTransferred = position;
                progress.position = position;
                TransferProgress[] progresses = new TransferProgress[1];
                progresses[0] = progress;
                DownloadTask.this.publishProgress(progresses);
            }

        }
    }

    /**
     * Same as DownloadTask, but it calls moveFileWithListener and reports progress through its own
     * listener.
     */
    private class UploadTask extends HandlerAsyncTask {

        public UploadTask(FileSystem owner) {
            super(owner);
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return uploadInBackground((FileEntry[]) params);
        }

        /**
         * params[0] and params[1] are the source and target given to duplicateFile.
         */
        protected OperationResult uploadInBackground(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get())
                        .moveFileWithListener(params[0],
                                params[1], new UploadProgressListener());
            } catch (Exception e) {
                Log.d("upload", e.toString());
                return new OperationResult(false, e);
            }
        }

        private class UploadProgressListener
                implements ProgressListener2 {

            @Override
            public void onProgress(long position, long max) {
                TransferProgress progress = new TransferProgress();
                progress.total = max;
                progress.limit = max;
                progress.current = position;
                progress.currentTransferred = position;
                progress.position = position;
                TransferProgress[] progresses = new TransferProgress[1];
                progresses[0] = progress;
                UploadTask.this.publishProgress(progresses);
            }

        }
    }

    /**
     * Task that calls getInfoList on the list captured at construction, ignoring its empty params
     * array.
     */
    private class DeleteTask extends HandlerAsyncTask {
        private final List files;

        public DeleteTask(FileSystem owner, List files1) {
            super(owner);
            this.files = files1;
        }

        protected OperationResult deleteInBackground(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get()).getInfoList(files);
            } catch (Exception e) {
                Log.d("delete", e.toString());
                return new OperationResult(false, e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return deleteInBackground((FileEntry[]) params);
        }
    }

    /**
     * Task that returns getInfo for the single entry passed by invalidate.
     */
    private class ListTask extends HandlerAsyncTask {

        public ListTask(FileSystem owner) {
            super(owner);
        }

        /**
         * Only params[0] is used; an empty array would throw, but the exception is caught and
         * returned as a failed result.
         */
        protected OperationResult listChildren(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get())
                        .getInfo(params[0]);
            } catch (Exception e) {
                Log.d("contentsOfDirectory", e.toString());
                return new OperationResult(false, e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return listChildren((FileEntry[]) params);
        }
    }

    /**
     * Task that calls listChildren with the captured entries and target folder.
     */
    private class MoveTask extends HandlerAsyncTask {
        private final List files;
        private final FileEntry target;

        public MoveTask(FileSystem owner, List files1, FileEntry target) {
            super(owner);
            this.files = files1;
            this.target = target;
        }

        protected OperationResult moveInBackground(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get())
                        .listChildren(files, target);
            } catch (Exception e) {
                Log.d("delete", e.toString());
                return new OperationResult(false, e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return moveInBackground((FileEntry[]) params);
        }
    }

    /**
     * Task that calls renameFile on the captured entry and name.
     */
    private class CreateFolderTask extends HandlerAsyncTask {
        private final FileEntry target;
        private final String name;

        public CreateFolderTask(FileSystem owner, FileEntry entry, String name) {
            super(owner);
            this.target = entry;
            this.name = name;
        }

        protected OperationResult createInBackground(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get())
                        .renameFile(target, name);
            } catch (Exception e) {
                Log.d("createFolder", e.toString());
                return new OperationResult(false, e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return createInBackground((FileEntry[]) params);
        }
    }

    /**
     * Task that calls createFile on the captured entry and name, started from setDisplayName.
     */
    private class RenameTask extends HandlerAsyncTask {
        private final FileEntry entry;
        private final String name;

        public RenameTask(FileSystem owner, FileEntry entry, String name) {
            super(owner);
            this.entry = entry;
            this.name = name;
        }

        protected OperationResult renameInBackground(FileEntry... params) {
            try {
                return ((FileSystem) ownerRef.get())
                        .createFile(entry, name);
            } catch (Exception e) {
                Log.d("delete", e.toString());
                return new OperationResult(false, e);
            }
        }

        @Override
        protected Object doInBackground(Object[] params) {
            return renameInBackground((FileEntry[]) params);
        }

    }
}
