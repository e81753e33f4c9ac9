/*
 * Copies a list of files and folders from one connection to a folder on another, reporting
 * progress to a TransferItemListener. start scans the sources on a background executor, expanding
 * folders recursively into one pending ConflictItem per file and flagging names already present at
 * the destination. resolveConflicts then asks about the flagged items one dialog at a time before
 * the first pending item starts. Items run one after another: each finished FileOperation handler
 * calls completeItem, which drops that item and starts the next, and the last one reports success
 * through onTaskResult. Progress counts every byte twice, once per transfer leg, in the shared
 * TransferProgress.
 */
package app.transfer;

import app.files.StorageLocations;
import app.files.TaskRunner;

import app.filesystem.FileOperation;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.TransferProgress;

import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;

import app.util.MediaTypes;
import app.util.ResultCallback;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FilenameUtils;

/**
 * 传输
 */
public class TransferTask implements TransferItem {
    private ServerConnection sourceRoot;
    private FileSystem sourceProvider;
    private ServerConnection destRoot;
    private FileSystem destProvider;
    private FileEntry destFolder;
    /**
     * Raw list of FileEntry items to transfer; start expands any folders among them.
     */
    private List sourceItems;
    private Context context;
    private TransferItemListener listener;
    /**
     * File-level items still to transfer, in scan order. The head is the one in progress, and
     * completeItem removes it.
     */
    private List pendingItems = new LinkedList();
    private TransferState state = TransferState.Waiting;
    /**
     * Mutated in place by every step and returned by getInfo as this same object, so listeners
     * read live values.
     */
    private TransferProgress progress = new TransferProgress();
    /**
     * Used only by start to run the scan; cancel shuts it down.
     */
    private ExecutorService executor;
    private String errorMessage;
    /**
     * Package-private so the dialog click listeners can report a choice; resolveConflicts installs
     * it.
     */
    ResultCallback conflictCallback = null;

    public TransferTask(Context ac, ServerConnection from, List fromFileList, ServerConnection target, FileEntry toFolder) {
        context = ac;
        sourceRoot = from;
        sourceItems = fromFileList;
        sourceProvider = FileSystemFactory.createProvider(ac, from);
        destRoot = target;
        destFolder = toFolder;
        destProvider = FileSystemFactory.createProvider(ac, target);

        // Pre-filling the current file lets a listener show the first name before start runs; an
        // empty list leaves it unset.
        if (fromFileList.size() > 0) {
            progress.currentFile = (FileEntry) fromFileList.get(0);
        }
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Registers a transferred image with MediaStore by display name and file path. Names that
     * MediaTypes.isImage rejects are ignored.
     */
    private void insertMediaEntry(FileEntry item) {
        if (!MediaTypes.isImage(item.getName())) {
            return;
        }

        ContentResolver resolver = context.getApplicationContext().getContentResolver();
        Uri externUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;

        // From API 29 on, the URI is taken explicitly for the primary external volume instead of
        // the default external images URI.
        if (Build.VERSION.SDK_INT >= 29) {
            externUri = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        }
        ContentValues newValues = new ContentValues();
        newValues.put(MediaStore.MediaColumns.DISPLAY_NAME, item.getName());
        newValues.put(MediaStore.MediaColumns.DATA, item.getNormalizedPath());
        resolver.insert(externUri, newValues);
    }

    /**
     * Recursively turns a folder ConflictItem into children. Each subfolder gets an item whose
     * renamedFile is the entry destProvider.renameFile returns for that name under the parent's
     * renamedFile. Each file gets a pending item aimed at that folder, checked against the
     * destination listing for a same-name clash. The method returns early if the task is
     * cancelled, if either entry is missing, or if either listing is null.
     */
    private void expandFolder(ConflictItem item) {
        if (state.equals(TransferState.Cancelled)) {
            return;
        }
        if (item.sourceFile == null || item.renamedFile == null) {
            return;
        }

        List list = (List) sourceProvider.getInfo(item.sourceFile).data;

        List targetList = (List) destProvider.getInfo(item.renamedFile).data;
        if (list == null || targetList == null) {
            return;
        }

        Iterator iterator = list.iterator();
        while (iterator.hasNext()) {
            FileEntry f = (FileEntry) iterator.next();
            if (f.isFolder()) {
                ConflictItem conflict = new ConflictItem();
                conflict.sourceFile = f;
                conflict.targetFile = item.renamedFile;
                conflict.renamedFile = (FileEntry) destProvider.renameFile(item.renamedFile, f.getName()).data;
                item.addChild(conflict);
                expandFolder(conflict);
            } else {
                // Doubled because a file's bytes are counted once per leg; a 50-byte file adds
                // 100.
                progress.totalSize += f.getSize() * 2;
                progress.totalSizeKnown = true;

                ConflictItem conflict = new ConflictItem();
                conflict.sourceFile = f;
                conflict.targetFile = item.renamedFile;
                conflict.renamedFile = null;
                conflict.applyToAll = linkExisting(conflict, targetList);
                item.addChild(conflict);

                pendingItems.add(conflict);
            }

            // Checked after each entry so that cancel stops a large scan part way through.
            if (state.equals(TransferState.Cancelled)) {
                return;
            }
        }
    }

    /**
     * Creates transfer_cache under the temp path on demand and returns it with a trailing slash.
     */
    private String getCacheDir() {
        String path = StorageLocations.getTempPath();
        File dir = new File(path + "/transfer_cache/");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + "/";
    }

    /**
     * Only the last path segment of name is kept, and the canonical parent must be the cache
     * folder itself. For example, a name of ".." survives getName but resolves above
     * transfer_cache, so an IOException is thrown.
     */
    private File getCacheFile(String name) throws IOException {
        File dir = new File(getCacheDir());
        File file = new File(dir, FilenameUtils.getName(name));
        File parent = file.getCanonicalFile().getParentFile();
        if (parent == null || !parent.equals(dir.getCanonicalFile())) {
            throw new IOException("Invalid file name: " + name);
        }
        return file;
    }

    /**
     * Returns true when the destination listing holds a non-folder with the source's exact name,
     * and then stores that existing file's path as the source entry's thumbnail URL. A folder with
     * that name, or a null or empty listing, gives false.
     */
    private boolean linkExisting(ConflictItem item, List existingFiles) {
        if (existingFiles != null && existingFiles.size() > 0) {
            Iterator iter = existingFiles.iterator();
            while (iter.hasNext()) {
                FileEntry f = (FileEntry) iter.next();
                if (!f.isFolder() && f.getName().equals(item.sourceFile.getName())) {
                    item.sourceFile.setThumbnailUrl(f.getNormalizedPath());
                    return true;
                }
            }
        }
        return false;
    }


    /**
     * Queues the items flagged as clashes (their applyToAll field holds linkExisting's result) and
     * installs the callback that the dialogs report to. Each answer either applies its action to
     * every remaining queued item or moves on to the next prompt; once the queue is done, the
     * first pending item starts. With no clashes, promptConflict(null) calls the callback at once
     * and the transfer starts without a dialog.
     */
    private void resolveConflicts() {
        Queue applyAllItems = new LinkedList();
        Map tree = new TreeMap();
        Iterator iterator = pendingItems.iterator();
        while (iterator.hasNext()) {
            ConflictItem current = (ConflictItem) iterator.next();
            if ((current).applyToAll) {
                applyAllItems.add(current);
            }
        }

        conflictCallback = new ResultCallback() {
            @Override
            public void onResult(Object retVal) {
                Boolean applyToAll = Boolean.FALSE;
                ConflictItem.ConflictAction resolveMethod = ConflictItem.ConflictAction.Skip;

                if (retVal != null && retVal instanceof Map) {
                    Map vals = (Map) retVal;
                    applyToAll = (Boolean) vals.get("ApplyToAll");
                    resolveMethod = (ConflictItem.ConflictAction) vals.get("ConflictType");
                }

                // The answered item already got its action from the click listener. Only items
                // still in the queue are set here, and items never prompted or covered keep
                // whatever action they had.
                if (applyToAll) {
                    ConflictItem current = (ConflictItem) applyAllItems.poll();
                    while (current != null) {
                        current.action = resolveMethod;
                        current = (ConflictItem) applyAllItems.poll();
                    }

                    startItem((ConflictItem) pendingItems.get(0));
                } else {
                    if (applyAllItems.size() > 0) {
                        promptConflict((ConflictItem) applyAllItems.poll());
                    } else {
                        startItem((ConflictItem) pendingItems.get(0));
                    }
                }
            }
        };

        promptConflict((ConflictItem) applyAllItems.poll());
    }

    /**
     * A null item means no clash is left, so the callback is invoked with null, which starts the
     * first pending item. Otherwise the dialog is shown through TaskRunner.executeSimple.
     */
    private void promptConflict(ConflictItem item) {
        if (item == null) {

            if (conflictCallback != null) {
                conflictCallback.onResult(null);
            }
            return;
        }

        TaskRunner.executeSimple(new ConflictDialogTask(this, item));
    }

    /**
     * Turns the final operation status into the task state and keeps an exception's message for
     * Failed. It then calls onItemFinished on the UI thread when the context is an Activity, or
     * through TaskRunner.executeSimple otherwise. Statuses other than the three listed leave the
     * state unchanged.
     */
    private void onTaskResult(FileSystem sender, FileOperation.OperationStatus status, Object retVal) {
        switch (status) {
            case Successed:
                state = TransferState.Finished;
                break;
            case Cancelled:
                state = TransferState.Cancelled;
                break;
            case Failed:
                state = TransferState.Failed;
                if (retVal != null && retVal instanceof Exception) {
                    Exception ex = (Exception) retVal;
                    errorMessage = ex.getMessage();
                }
                break;
            default:
                break;
        }

        if (context != null && context instanceof Activity) {
            Activity ac = (Activity) context;
            ac.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onItemFinished(TransferTask.this, errorMessage);
                }
            });
        } else {
            TaskRunner.executeSimple(new TaskRunner.Listener() {
                public void onDone() {
                    listener.onItemFinished(TransferTask.this, errorMessage);
                }
            });
        }
    }

    /**
     * Same dispatch as onTaskResult, but for progress updates; each step calls it after changing
     * progress.
     */
    private void notifyListener(TransferItem item) {
        if (context != null && context instanceof Activity) {
            Activity ac = (Activity) context;
            ac.runOnUiThread(new Runnable() {
                public void run() {
                    listener.onItemUpdated(item);
                }
            });
        } else {
            TaskRunner.executeSimple(new TaskRunner.Listener() {
                public void onDone() {
                    listener.onItemUpdated(item);
                }
            });
        }
    }

    /**
     * Starts one pending item. Skipped items are counted as fully done and completed at once.
     * Otherwise one of three routes runs, each ending in a FileOperation handler that updates
     * progress and then either calls completeItem, which starts the next item, or reports failure.
     * A local source whose server id is not Local~Root goes straight to
     * destProvider.duplicateFile. A local target whose server id is not Local~Root takes
     * sourceProvider.moveFile into a new entry under the target folder. Anything else goes through
     * a cache file and copyDownloaded. Any exception thrown while starting fails the whole task.
     */
    private void startItem(final ConflictItem current) {
        try {
            final FileEntry f = current.sourceFile;
            progress.currentFile = f;
            progress.fileIndex += 1;
            // Doubled like totalSize, so one item spans two legs.
            progress.currentFileSize = f.getSize() * 2;
            progress.currentTransferred = 0;
            notifyListener(this);

            if (current.action == ConflictItem.ConflictAction.Skip) {
                progress.currentTransferred = f.getSize() * 2;
                progress.transferredSize += f.getSize() * 2;
                notifyListener(this);
                completeItem(current, null);
            } else {

                File resolvedCacheFile;
                try {
                    resolvedCacheFile = getCacheFile(f.getName());
                } catch (IOException ex) {
                    onTaskResult(null, FileOperation.OperationStatus.Failed, ex);
                    return;
                }
                final File cacheFile = resolvedCacheFile;
                // Any existing file at the cache path is deleted before the first leg targets it.
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }

                final FileEntry target = new FileEntry();
                target.setProtocolType(ProtocolType.ProtocolTypeLocal);
                target.setPath(cacheFile.getPath());
                target.setFolder(false);
                target.setName(FilenameUtils.getName(target.getNormalizedPath()));
                target.setServerId(current.targetFile.getServerId());
                // Progress is captured before this item so that each callback sets an absolute
                // value rather than adding to it.
                final long totalBefore = progress.transferredSize;
                double factor1 = 1.0;
                double factor2 = 1.0;

                // Between a local and a remote side the progress is weighted towards the remote leg
                if (f.getProtocolType() == ProtocolType.ProtocolTypeLocal || current.targetFile.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                    // The legs are split 0.1/1.9 or 1.9/0.1 only when exactly one side is local;
                    // both weights still sum to 2, matching the doubled size. For example, with
                    // 100 bytes going remote to local, the first leg counts up to 190 and the
                    // second adds the last 10.
                    if (f.getProtocolType() != ProtocolType.ProtocolTypeLocal || current.targetFile.getProtocolType() != ProtocolType.ProtocolTypeLocal) {
                        if (f.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
                            factor1 = 0.1;
                            factor2 = 1.9;
                        } else {
                            factor1 = 1.9;
                            factor2 = 0.1;
                        }
                    }
                }

                final double factorS = factor1;
                final double factorT = factor2;
                // Direct route: one duplicateFile call covers both legs, so raw progress is simply
                // doubled and no cache file is used.
                if (f.getProtocolType() == ProtocolType.ProtocolTypeLocal && !"Local~Root".equals(f.getServerId())) {
                    destProvider.setHandler(new FileOperation() {
                        public void execute(FileSystem sender, FileOperation.OperationStatus status, Object retVal) {
                            if (status == FileOperation.OperationStatus.Successed) {
                                progress.transferredSize = totalBefore + current.sourceFile.getSize() * 2;
                                progress.currentTransferred = current.sourceFile.getSize() * 2;

                                notifyListener(TransferTask.this);
                                completeItem(current, null);
                            } else {
                                onTaskResult(null, OperationStatus.Failed, retVal);
                            }
                        }

                        public void onPrepare(FileSystem sender, TransferProgress info) {
                            // rawTransferred tracks undoubled bytes on top of totalBefore.
                            progress.transferredSize = totalBefore + info.currentTransferred * 2;
                            progress.currentTransferred = info.currentTransferred * 2;
                            progress.rawTransferred = totalBefore + info.currentTransferred;
                            notifyListener(TransferTask.this);
                        }
                    });
                    destProvider.duplicateFile(f, current.targetFile);
                } else {
                    // The new entry is kept in renamedFile so the success handler can register it
                    // with MediaStore when the destination is Local~CameraRoll.
                    if (current.targetFile.getProtocolType() == ProtocolType.ProtocolTypeLocal && !"Local~Root".equals(current.targetFile.getServerId())) {
                        sourceProvider.setHandler(new FileOperation() {
                            public void execute(FileSystem sender, FileOperation.OperationStatus status, Object retVal) {
                                if (status == FileOperation.OperationStatus.Successed) {
                                    if (destRoot.getUuid().equals("Local~CameraRoll")) {
                                        insertMediaEntry(current.renamedFile);
                                    }
                                    progress.transferredSize = totalBefore + f.getSize() * 2;
                                    progress.currentTransferred = f.getSize() * 2;

                                    notifyListener(TransferTask.this);
                                    completeItem(current, null);
                                } else {
                                    onTaskResult(null, OperationStatus.Failed, retVal);
                                }
                            }

                            public void onPrepare(FileSystem sender, TransferProgress info) {
                                progress.transferredSize = totalBefore + info.currentTransferred * 2;
                                progress.currentTransferred = info.currentTransferred * 2;
                                progress.rawTransferred = totalBefore + info.currentTransferred;
                                notifyListener(TransferTask.this);
                            }
                        });

                        // The destination entry clones the target folder; its path is the folder's
                        // normalized path followed directly by the file name.
                        FileEntry fileNew = current.targetFile.clone();
                        fileNew.setName(f.getName());
                        fileNew.setFolder(false);
                        fileNew.setParent(current.targetFile);
                        fileNew.setPath(current.targetFile.getNormalizedPath() + f.getName());
                        current.renamedFile = fileNew;

                        sourceProvider.moveFile(f, fileNew);
                    } else {
                        // Two-leg route: the source first goes into the cache file, counted with
                        // factorS; on success, copyDownloaded sends that file to the target,
                        // counted with factorT.
                        sourceProvider.setHandler(new FileOperation() {
                            public void execute(FileSystem sender, FileOperation.OperationStatus status, Object retVal) {
                                if (status == FileOperation.OperationStatus.Successed) {
                                    // A missing target folder fails the task instead of starting
                                    // the second leg.
                                    if (current.targetFile != null) {
                                        progress.currentTransferred = (long) (f.getSize() * factorS);
                                        progress.transferredSize = totalBefore + (long) (f.getSize() * factorS);

                                        notifyListener(TransferTask.this);
                                        copyDownloaded(cacheFile.getPath(), current, factorT);
                                    } else {
                                        onTaskResult(null, FileOperation.OperationStatus.Failed, retVal);
                                    }
                                } else {
                                    onTaskResult(null, FileOperation.OperationStatus.Failed, retVal);
                                }
                            }

                            public void onPrepare(FileSystem sender, TransferProgress info) {
                                progress.currentTransferred = (long) (info.currentTransferred * factorS);
                                progress.transferredSize = totalBefore + (long) (info.currentTransferred * factorS);
                                progress.rawTransferred = totalBefore + info.currentTransferred;

                                notifyListener(TransferTask.this);
                            }
                        });
                        sourceProvider.moveFile(f, target);
                    }
                }

            }
        } catch (Exception e) {
            onTaskResult(null, FileOperation.OperationStatus.Failed, e);
        }
    }

    /**
     * Finishes one item. A cancelled task reports Cancelled and stops the chain. Otherwise the
     * item leaves the queue, its cache file, if any, is deleted, and the next item starts, or
     * success is reported when none is left.
     */
    private void completeItem(ConflictItem sender, String cacheFileId) {
        if (state.equals(TransferState.Cancelled)) {
            onTaskResult(null, FileOperation.OperationStatus.Cancelled, null);
            return;
        }

        pendingItems.remove(sender);

        // Only the cache route passes a path; the direct routes pass null.
        if (cacheFileId != null) {
            try {
                File cacheFile = new File(cacheFileId);
                if (cacheFile.exists()) {
                    cacheFile.delete();
                }
            } catch (Exception ex) {
            }
        }

        if (pendingItems.size() > 0) {
            startItem((ConflictItem) pendingItems.get(0));
        } else {

            onTaskResult(null, FileOperation.OperationStatus.Successed, null);
        }
    }

    /**
     * Second leg of the cache route: sends the downloaded temp file to the item's target folder
     * with destProvider.duplicateFile, counting progress from where the first leg ended. For
     * example, with 100 bytes and factorT 0.1 after a first leg of 190, success leaves
     * currentTransferred at 200.
     */
    private void copyDownloaded(String tmpSource, final ConflictItem item, final double factorT) {
        final FileEntry target = new FileEntry();
        target.setProtocolType(ProtocolType.ProtocolTypeLocal);
        target.setPath(tmpSource);
        target.setFolder(false);
        target.setName(FilenameUtils.getName(tmpSource));
        final String cacheFileId = tmpSource;

        // The temp entry takes the Local~Root server id only when the target folder itself has it.
        if ("Local~Root".equals(item.targetFile.getServerId())) {
            target.setServerId("Local~Root");
        }
        final long totalBefore = progress.transferredSize;
        final long currentBefore = progress.currentTransferred;

        destProvider.setHandler(new FileOperation() {
            public void execute(FileSystem sender, FileOperation.OperationStatus status, Object retVal) {
                if (status == FileOperation.OperationStatus.Successed) {
                    progress.transferredSize = totalBefore + (long) (item.sourceFile.getSize() * factorT);
                    progress.currentTransferred = currentBefore + (long) (item.sourceFile.getSize() * factorT);

                    notifyListener(TransferTask.this);
                    completeItem(item, cacheFileId);
                } else {
                    onTaskResult(null, FileOperation.OperationStatus.Failed, retVal);
                }
            }

            public void onPrepare(FileSystem sender, TransferProgress info) {
                progress.currentTransferred = currentBefore + (long) (info.currentTransferred * factorT);
                progress.transferredSize = totalBefore + (long) (info.currentTransferred * factorT);
                progress.rawTransferred = totalBefore + info.currentTransferred;

                notifyListener(TransferTask.this);
            }
        });

        destProvider.duplicateFile(target, item.targetFile);
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets the state first, which the scan loop, expandFolder and completeItem all check. It then
     * cancels both providers and shuts the executor down, which stops new submissions without
     * interrupting a running scan.
     */
    @Override
    public void cancel() {
        state = TransferState.Cancelled;

        if (sourceProvider != null) {
            sourceProvider.cancel();
        }
        if (destProvider != null) {
            destProvider.cancel();
        }

        executor.shutdown();
    }

    /**
     * Runs the scan off the calling thread. Top-level files get pending items checked against the
     * destination folder listing, and folders are expanded. If the scan is not cancelled,
     * fileIndex is reset to 0 (startItem increments it per item), and either conflict resolution
     * begins or, with nothing to send, success is reported at once.
     */
    @Override
    public void start() {
        state = TransferState.Transferring;
        progress.startTime = new Date().getTime();

        Runnable task = new Runnable() {
            public void run() {
                notifyListener(TransferTask.this);
                Iterator iterator = sourceItems.iterator();

                while (iterator.hasNext()) {
                    if (state.equals(TransferState.Cancelled)) {
                        return;
                    }

                    FileEntry f = (FileEntry) iterator.next();

                    if (f.isFolder()) {
                        ConflictItem conflict = new ConflictItem();
                        conflict.sourceFile = f;
                        conflict.targetFile = destFolder;
                        // The folder item itself is never queued; only its files become pending,
                        // through expandFolder.
                        conflict.renamedFile = (FileEntry) destProvider.renameFile(destFolder, f.getName()).data;

                        expandFolder(conflict);
                    } else {
                        progress.totalSize = progress.totalSize + f.getSize() * 2;
                        progress.totalSizeKnown = true;

                        ConflictItem conflict = new ConflictItem();
                        conflict.sourceFile = f;
                        conflict.targetFile = destFolder;
                        conflict.renamedFile = null;
                        conflict.applyToAll = linkExisting(conflict, (List) destProvider.getInfo(destFolder).data);

                        pendingItems.add(conflict);
                    }
                }

                if (!state.equals(TransferState.Cancelled)) {
                    progress.fileCount = pendingItems.size();
                    progress.twoPass = true;
                    progress.fileIndex = 0;
                    notifyListener(TransferTask.this);

                    if (pendingItems.size() > 0) {
                        resolveConflicts();
                    } else {
                        onTaskResult(null, FileOperation.OperationStatus.Successed, null);
                    }
                }
            }
        };

        executor.submit(task);
    }

    @Override
    public ServerConnection getTarget() {
        return destRoot;
    }

    @Override
    public void setListener(TransferItemListener listener) {
        this.listener = listener;
    }

    @Override
    public TransferProgress getInfo() {
        return progress;
    }

    @Override
    public TransferState getState() {
        return state;
    }

    @Override
    public ServerConnection getSource() {
        return sourceRoot;
    }

    @Override
    public Context getContext() {
        return context;
    }

}
