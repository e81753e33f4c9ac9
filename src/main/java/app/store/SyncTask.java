/*
 * Runs a two-way sync between one local folder and one remote folder on a background thread, using
 * a LocalItemStore and a RemoteItemStore to record what each side looked like after the last sync.
 * start() first proves the remote accepts an upload with a probe file. It then walks folder pairs
 * breadth-first through pendingQueue, once from the remote side and once from the local side, and
 * finally applies the folder deletions both walks collected. A file counts as changed when its
 * modification time differs by a second or more from its stored record; unrecorded files are
 * settled by comparing times, and the newer side wins. A volatile state field, set to Cancelled by
 * cancel(), is checked between items and phases so the worker stops early, and all progress and
 * completion callbacks go through TaskRunner.executeSimple.
 */
package app.store;

import app.files.StorageLocations;
import app.files.TaskRunner;

import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.filesystem.TransferProgress;

import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.ServerConnection;

import app.storage.ProviderException;

import app.transfer.TransferItem;

import app.util.MediaTypes;
import app.util.FileHelper;

import android.content.Context;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.io.FileUtils;

public class SyncTask implements TransferItem {

    /**
     * Top folders of the sync pair; deleteLocalTree and deleteRemoteTree refuse to remove any
     * folder whose normalized path equals one of these.
     */
    private FileEntry localRoot;
    private FileEntry remoteRoot;

    private String errorMessage;
    private Context context;
    /**
     * Volatile because cancel() may write it from another thread while the worker reads it between
     * items; the pass loops, the phase guards in start() and listFiltered all check it.
     */
    private volatile TransferState state = TransferState.Waiting;
    private SyncInfo info;
    private ServerConnection localStorage;
    private ServerConnection remoteStorage;
    private FileSystem localClient;
    private FileSystem remoteClient;
    /**
     * Both stores are created inside the worker in start(), after checkSyncAbility succeeds, so
     * every method that touches them must only run after that point.
     */
    private LocalItemStore localMap;
    private RemoteItemStore remoteMap;
    /**
     * Shared by both passes as a FIFO of folder pairs still to visit; a pass that completes
     * without failure drains it, so the second pass starts again from the root alone.
     */
    private Queue pendingQueue = new LinkedList<FolderPair>();
    private TransferItemListener listener;
    /**
     * Filled during the passes with folders whose counterpart vanished since the last sync, and
     * consumed only by applyDeletions after both passes.
     */
    private List<FileEntry> toDeleteRemote = new ArrayList<>();
    private List<FileEntry> toDeleteLocal = new ArrayList<>();
    /**
     * A cached pool; start() submits exactly one task to it, and cancel() shuts it down.
     */
    private ExecutorService executor;
    /**
     * Single progress object mutated on the worker thread before and during each transfer and
     * returned as-is by getInfo().
     */
    private TransferProgress progress = new TransferProgress();

    /**
     * Marks the shared SyncInfo as Waiting and builds both file system clients eagerly, so
     * cancel() can reach them even before start(). progress.currentFile begins at the local root,
     * so a listener reading getInfo() before any transfer sees the root.
     */
    public SyncTask(Context context, SyncInfo info) {
        this.context = context;
        this.info = info;
        info.status = SyncInfo.Status.Waiting;

        localStorage = info.localServer;
        localRoot = info.localFolder;

        localClient = FileSystemFactory.createProvider(context, localStorage);
        localClient.setShowHidden(true);

        remoteStorage = info.remoteServer;
        remoteRoot = info.remoteFolder;

        remoteClient = FileSystemFactory.createProvider(context, remoteStorage);
        remoteClient.setShowHidden(true);

        progress.currentFile = localRoot;
        executor = Executors.newCachedThreadPool();
    }

    @Override
    public TransferState getState() {
        return state;
    }

    /**
     * Returns immediately; the status change to Running is persisted on the caller's thread, and
     * all listing, transfer and database work happens in the submitted task.
     */
    @Override
    public void start() {

        state = TransferState.Transferring;
        info.status = SyncInfo.Status.Running;
        SyncInfoStore.getInstance().updateStatus(info.status, info);

        // Start the sync task
        Runnable task = new Runnable() {
            public void run() {

                // The probe runs before the sync database helper and stores exist, so a failed
                // probe ends the task without touching the stored records.
                OperationResult result1 = checkSyncAbility();
                if (!result1.success) {
                    finishTransfer(result1);
                    return;
                }

                // Both stores share one helper built from the same SyncInfo, so their records live
                // side by side.
                SyncDatabaseHelper helper = new SyncDatabaseHelper(context, info);
                localMap = new LocalItemStore(helper);
                remoteMap = new RemoteItemStore(helper);

                OperationResult result = null;

                // The same root pair seeds both passes; both sides of every child pair queued
                // later are non-null entries taken from listings or newly created.
                FolderPair root = new FolderPair(info.localFolder, info.remoteFolder);

                // Sync remote item
                if (state.equals(TransferState.Transferring)) {

                    // syncRemoteFolder appends each child folder pair to the tail, so folders are
                    // visited level by level until the queue empties or a folder fails.
                    pendingQueue.offer(root);
                    while (!pendingQueue.isEmpty()) {
                        // The raw Queue type returns Object, hence the cast back to FolderPair.
                        FolderPair pair = (FolderPair) pendingQueue.poll();
                        if (pair != null) {
                            result = syncRemoteFolder(pair);
                            if (!result.success) {
                                break;
                            }
                        } else {
                            break;
                        }
                    };

                    // result is non-null here, because the root was queued and polled at least
                    // once. If cancel() ran mid-pass, listFiltered fails for the next folder, so
                    // this path reports failure and finishTransfer maps it to Cancelled.
                    if(!result.success) {
                        finishTransfer(result);
                        return;
                    }
                }

                // Sync local item
                if (state.equals(TransferState.Transferring)) {

                    // The first pass left the queue empty, so this walk again starts from the root
                    // and re-lists every folder, now including folders and files the first pass
                    // created.
                    pendingQueue.offer(root);
                    while (!pendingQueue.isEmpty()) {
                        FolderPair pair = (FolderPair) pendingQueue.poll();
                        if (pair != null) {
                            result = syncLocalFolder(pair);
                            if (!result.success) {
                                break;
                            }
                        } else {
                            break;
                        }
                    };

                    if(!result.success) {
                        finishTransfer(result);
                        return;
                    }
                }

                // Perform the pending deletions
                if (state.equals(TransferState.Transferring)) {
                    // Deletions run only after both walks finish without failure, so neither walk
                    // sees a tree disappear while it is still listing folders.
                    result = applyDeletions();

                    if(!result.success) {
                        finishTransfer(result);
                        return;
                    }
                }

                // A cancel that arrives during applyDeletions still leaves result successful, so
                // this final check turns it into a failed result, and finishTransfer then records
                // Cancelled instead of Success.
                if (state.equals(TransferState.Transferring)) {
                    result = new OperationResult(true);
                } else  {
                    result = new OperationResult(false);
                }

                finishTransfer(result);
            }
        };
        executor.submit(task);
    }

    public SyncInfo getTaskInfo() {
        return info;
    }

    @Override
    public ServerConnection getSource() {
        return localStorage;
    }

    @Override
    public ServerConnection getTarget() {
        return remoteStorage;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Sets state first, so the worker's next check stops it, then asks both clients to cancel any
     * running operation. executor.shutdown() does not interrupt the running task; the worker ends
     * by noticing the new state.
     */
    @Override
    public void cancel() {
        state = TransferState.Cancelled;
        info.status = SyncInfo.Status.Cancelled;
        SyncInfoStore.getInstance().updateStatus(info.status, info);
        if (localClient != null) {
            localClient.cancel();
        }
        if (remoteClient != null) {
            remoteClient.cancel();
        }
        executor.shutdown();
    }

    @Override
    public void setListener(TransferItemListener listener) {
        this.listener = listener;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public TransferProgress getInfo() {
        return progress;
    }

    /**
     * Maps the outcome onto state and persisted status. Success always becomes Finished. A failure
     * after cancel() stays Cancelled and leaves errorMessage untouched. Any other failure becomes
     * Failed and takes the error's message when one is present, so a failure with no error object
     * reaches the listener with a null or earlier message.
     */
    private void finishTransfer(OperationResult result) {
        if (result.success) {
            state = TransferState.Finished;
            info.status = SyncInfo.Status.Success;
        } else {
            if (state.equals(TransferState.Cancelled)) {
                info.status = SyncInfo.Status.Cancelled;
            } else {
                state = TransferState.Failed;
                info.status = SyncInfo.Status.Failure;

                if (result.error != null) {
                    errorMessage = result.error.getMessage();
                }
            }
        }
        SyncInfoStore.getInstance().updateStatus(info.status, info);

        // The listener is dereferenced inside the callback, so setListener must be called before
        // the task finishes; the same holds for every progress callback in the transfer methods.
        TaskRunner.executeSimple(new TaskRunner.Listener() {
            @Override
            public void onDone() {
                listener.onItemFinished(SyncTask.this, errorMessage);
            }
        });
    }

    /**
     * Copies a remote file into the temp folder through the remote client, then moves it over the
     * same-named entry in the local parent, replacing whatever is there. It returns the copy
     * result on success, or a failure with code 10002 for a rejected name or a failed move.
     */
    private OperationResult downloadFile(FileEntry item, FileEntry parent) {
        MediaTypes.logDebug(String.format("Downloading file %s, filepath %s", item.getName(), item.getNormalizedPath()));

        // Progress is reset per file, so transferredSize counts only the current file, starting
        // from zero against the item's reported size.
        progress.startTime = (new Date()).getTime();
        progress.currentFile = item;
        progress.totalSize = item.getSize();
        progress.transferredSize = 0;
        TaskRunner.executeSimple(new TaskRunner.Listener() {
            @Override
            public void onDone() {
                listener.onItemUpdated(SyncTask.this);
            }
        });

        // Each progress tick overwrites transferredSize and posts a separate listener update, so
        // listeners may see several updates queued behind one another.
        ProgressListener2 progressListener = new ProgressListener2() {

            @Override
            public void onProgress(long processed, long total) {

                progress.transferredSize = processed;

                TaskRunner.executeSimple(new TaskRunner.Listener() {
                    @Override
                    public void onDone() {
                        listener.onItemUpdated(SyncTask.this);
                    }
                });
            }
        };

        String localPath = StorageLocations.getTempPath() + File.separator + item.getName();
        String targetFolder = parent.getNormalizedPath() + item.getName();
        // Both paths must resolve strictly inside their folders. For example, with temp path /t
        // and a name of ../a, /t/../a resolves to /a, which lacks the /t/ prefix, so the download
        // is refused before any copy.
        if (!isWithin(StorageLocations.getTempPath(), localPath)
                || !isWithin(parent.getNormalizedPath(), targetFolder)) {
            ProviderException ex = new ProviderException("Invalid file name: " + item.getName(), 10002);
            return new OperationResult(false, ex);
        }

        FileEntry tempEntry = FileEntry.createLocal(localPath, false);
        // The file lands in the temp folder first, so a failed or partial copy never touches the
        // local target.
        OperationResult result = remoteClient.copyFile(item, tempEntry, progressListener);

        if (result.success) {

            File source= new File(localPath);
            File target = new File(targetFolder);

            // FileUtils.moveFile throws when the destination already exists, so any old file or
            // folder at the target is removed first.
            if (target.exists()) {
                FileHelper.deleteRecursively(target);
            }

            try {
                // commons-io moveFile renames when it can and otherwise copies and deletes the
                // source, so the temp copy is gone once this succeeds.
                FileUtils.moveFile(source, target);
            } catch (IOException e) {
                ProviderException ex = new ProviderException(e.getMessage(), 10002);
                return new OperationResult(false, ex);
            }

        } else {
            return result;
        }

        return result;
    }

    /**
     * The local-side pass over one folder pair: lists both sides, then walks the local entries,
     * using the local record i1, the remote record r1 looked up by local path, and the same-named
     * remote entry f2 to choose an action. Child folders are queued, and the first failed transfer
     * or listing stops the loop and is returned.
     */
    private OperationResult syncLocalFolder(FolderPair pair) {
        OperationResult result = listFiltered(localClient, pair.localFolder);
        if (!result.success) {
            return result;
        }
        List<FileEntry> localList = (List<FileEntry>) result.data;

        result = listFiltered(remoteClient, pair.remoteFolder);
        if (!result.success) {
            return result;
        }
        List<FileEntry> remoteList = (List<FileEntry>) result.data;

        result = new OperationResult(true);

        for (FileEntry f1 : localList) {

            if (!state.equals(TransferState.Transferring)) {
                break;
            }

            // Records are looked up by the local entry's path in both stores, while the live
            // remote counterpart is matched only by exact name in the fresh remote listing.
            FileEntry i1 = localMap.findByLocalPath(f1);
            FileEntry r1 = remoteMap.findByLocalPath(f1);
            FileEntry f2 = findByName(f1, remoteList);

            if (f1.isFolder()) {

                // A recorded local folder whose remote record exists but whose remote folder is
                // gone was removed remotely, so it is marked for local deletion. A recorded folder
                // with no remote counterpart and no remote record is skipped entirely.
                if (i1 != null) {
                    if (r1 != null && f2 == null) {
                        // Mark local folder for deletion
                        toDeleteLocal.add(f1);
                        continue;
                    }

                    if (f2 == null) {
                        continue;
                    }

                } else {

                    // Create corresponding remote folder if it does not exist
                    if (f2 == null) {
                        // An unrecorded local folder with no remote counterpart: renameFile is
                        // called on the remote parent with the folder's name, and its result data
                        // is taken as the new remote entry paired with the local one.
                        result = remoteClient.renameFile(pair.remoteFolder, f1.getName());
                        if (!result.success) {
                            break;
                        }
                        f2 = (FileEntry) result.data;

                        if (r1 == null) {
                            // Insert sync item for the remote folder
                            remoteMap.insertItem(f2, f1);
                        }

                        // Insert sync item for the local folder
                        if (i1 == null) {
                            localMap.insertItem(f1, f2);
                        }
                    }
                }

                // Create folder pair for child folder
                FolderPair pair2 = new FolderPair(f1, f2);
                pendingQueue.offer(pair2);

                continue;
            }

            // Files with a local record: an unchanged file is only acted on when the remote side
            // vanished, and a changed file is only uploaded here when the remote is missing but
            // recorded. A changed file whose remote still exists is left to the remote-side pass.
            if (i1 != null) {

                // Times within one second mean the file has not changed since the last sync; with
                // a remote record but no remote file, the remote copy was removed, so the local
                // file and both records are deleted right away rather than deferred.
                if (SyncUtils.isWithinOneSecond(f1.getLastModified(), i1.getLastModified())) {

                    if (r1 != null && f2 == null) {
                        // Mark local file for deleting
                        File targetFile = new File(f1.getNormalizedPath());
                        if (targetFile.exists()) {
                            FileHelper.deleteRecursively(targetFile);
                        }

                        // Delete local and remote items
                        localMap.deleteItem(i1);
                        remoteMap.deleteItem(r1);

                        MediaTypes.logDebug("Deleted local file " + f1.getNormalizedPath());
                    }
                    continue;
                }

                if (r1 != null && f2 == null) {
                    // Local file has changed - upload
                    result = uploadFile(f1, null, pair.remoteFolder, false);
                    if (!result.success) {
                        break;
                    }

                    // Get the newer remote item
                    OperationResult listResult = listFiltered(remoteClient, pair.remoteFolder);
                    if (!listResult.success) {
                        result = listResult;
                        break;
                    }
                    f2 = findByName(f1, (List<FileEntry>) listResult.data);
                    if (f2 != null) {
                        // Update sync items
                        localMap.updateItem(f1);
                        remoteMap.updateItem(f2);
                    }
                }

                continue;
            }

            // Unrecorded local file. With a same-named remote file the newer time wins: local 5000
            // against remote 4000 uploads and replaces, while equal times or an older local file
            // download the remote copy; with no remote file it is simply uploaded.
            if (f2 != null) {

                if (f1.getLastModified() > f2.getLastModified()) {
                    // Upload local file to remote folder
                    result = uploadFile(f1, f2, pair.remoteFolder, true);
                } else {
                    // Download remote file to local folder
                    result = downloadFile(f2, pair.localFolder);
                }

                if (!result.success) {
                    break;
                }
            } else {

                // Upload local file to remote folder
                result = uploadFile(f1, null, pair.remoteFolder, false);
                if (!result.success) {
                    break;
                }
            }

            // Get the newer remote item
            f2 = findByName(f1, (List<FileEntry>) listFiltered(remoteClient, pair.remoteFolder).data);
            // The remote entry comes from a fresh listing. An existing remote record is updated
            // and a missing one inserted, while the local record is always inserted here because
            // this branch is only reached when i1 is null.
            if (f2 != null) {
                // Update sync items
                if (r1 != null) {
                    remoteMap.updateItem(f2);
                } else {
                    remoteMap.insertItem(f2, f1);
                }
                localMap.insertItem(f1, f2);
            }
        }
        return result;
    }

    /**
     * The remote-side pass, which runs first, over one folder pair: walks the remote entries with
     * the remote record r2, the same-named local entry f1 and the local record i2 looked up by
     * remote path. It creates missing local folders, queues child pairs, marks vanished folders
     * for deletion and moves files in whichever direction the times call for, stopping at the
     * first failure.
     */
    private OperationResult syncRemoteFolder(FolderPair pair) {

        OperationResult result = listFiltered(localClient, pair.localFolder);
        if (!result.success) {
            return result;
        }
        List<FileEntry> localList = (List<FileEntry>) result.data;

        result = listFiltered(remoteClient, pair.remoteFolder);
        if (!result.success) {
            return result;
        }
        List<FileEntry> remoteList = (List<FileEntry>) result.data;

        result = new OperationResult(true);
        for (FileEntry f2 : remoteList) {

            if (!state.equals(TransferState.Transferring)) {
                break;
            }

            FileEntry r2 = remoteMap.findByRemotePath(f2);
            FileEntry f1 = findByName(f2, localList);
            FileEntry i2 = localMap.findByRemotePath(f2);

            if (f2.isFolder()) {

                // A recorded remote folder whose local copy is gone but recorded was deleted
                // locally, so it is marked for remote deletion; a missing local copy is never
                // recreated for a recorded folder.
                if (r2 != null) {
                    if (i2 != null && f1 == null) {
                        // Mark remote folder for deletion
                        toDeleteRemote.add(f2);
                    }
                    if (f1 == null) {
                        continue;
                    }
                } else {
                    // Create local folder if it does not exist
                    if (f1 == null) {

                        // The local path is the parent's normalized path plus the remote name; a
                        // name that would resolve outside the parent is refused with code 20002
                        // before anything is created.
                        String localPath = pair.localFolder.getNormalizedPath() + f2.getName();
                        if (!isWithin(pair.localFolder.getNormalizedPath(), localPath)) {
                            ProviderException ex = new ProviderException("Invalid folder name: " + f2.getName(), 20002);
                            return new OperationResult(false, ex);
                        }

                        f1 = new FileEntry();
                        f1.setName(f2.getName());
                        f1.setPath(localPath);
                        f1.setFolder(true);
                        f1.setProtocolType(ProtocolType.ProtocolTypeLocal);
                        f1.setParent(pair.localFolder);

                        // mkdir creates only the last path element and returns false if it already
                        // exists, and either case fails the whole pass with code 20002.
                        if (!(new File(localPath)).mkdir()) {
                            ProviderException ex = new ProviderException("Failed to create local folder.", 20002);
                            return new OperationResult(false, ex);
                        }
                    }

                    // Records are added independently, so a folder known to only one store gets
                    // its missing half filled in.
                    if (r2 == null) {
                        // Insert sync item for the remote folder
                        remoteMap.insertItem(f2, f1);
                    }

                    if (i2 == null) {
                        // Insert sync item for the local folder
                        localMap.insertItem(f1, f2);
                    }
                }

                // Create folder pair for child folder
                FolderPair pair2 = new FolderPair(f1, f2);
                pendingQueue.offer(pair2);
                continue;
            }

            // Remote file with a record: the remote is unchanged when its time is within one
            // second of the record.
            if (r2 != null) {

                if (SyncUtils.isWithinOneSecond(f2.getLastModified(), r2.getLastModified())) {
                    if (f1 != null && i2 != null) {
                        // Remote unchanged but local changed since its record, so the local copy
                        // is uploaded over the remote one and both records take the new times.
                        if (!SyncUtils.isWithinOneSecond(f1.getLastModified(), i2.getLastModified())) {

                            // Local file has changed - upload
                            result = uploadFile(f1, f2, pair.remoteFolder, true);
                            if (!result.success) {
                                break;
                            }

                            // Get the newer remote item
                            FileEntry r3 = findByName(f1, (List<FileEntry>) listFiltered(remoteClient, pair.remoteFolder).data);
                            if (r3 != null) {
                                // Update sync items
                                localMap.updateItem(f1);
                                remoteMap.updateItem(r3);
                            }
                        }
                    } else if (i2 != null && f1 == null) {
                        // Remove remote file from server and delete local item
                        List<FileEntry> fileList = new ArrayList<>();
                        fileList.add(f2);
                        // A recorded file missing locally while the remote is unchanged: the
                        // remote entry is handed to getInfoList, and only if that succeeds are
                        // both records removed.
                        result = remoteClient.getInfoList(fileList);
                        if (!result.success) {
                            break;
                        }

                        remoteMap.deleteItem(r2);
                        localMap.deleteItem(i2);

                        MediaTypes.logDebug("Deleted remote file " + f2.getName());
                    }
                    continue;
                }

                // Remote changed and local recorded. Local wins only when it also changed and is
                // newer. For example, with local record 1000, local 2500 and remote 2000, the
                // local file changed and 2500 > 2000, so it is uploaded; with local 1500 it counts
                // as unchanged and is downloaded.
                if (f1 != null && i2 != null) {

                    if (SyncUtils.isWithinOneSecond(f1.getLastModified(), i2.getLastModified())
                            || f1.getLastModified() <= f2.getLastModified()) {

                        // Download remote file to local folder
                        result = downloadFile(f2, pair.localFolder);
                        if (!result.success) {
                            break;
                        }

                        // After a download the local entry carries the remote time and size, so
                        // the local record matches what the next run's remote check will compare
                        // against.
                        f1.setLastModified(f2.getLastModified());
                        f1.setSize(f2.getSize());
                    } else if (f1.getLastModified() > f2.getLastModified()) {

                        // Upload local file
                        result = uploadFile(f1, f2, pair.remoteFolder, true);
                        if (!result.success) {
                            break;
                        }

                        // Get the newer remote item
                        FileEntry r3 = findByName(f1, (List<FileEntry>) listFiltered(remoteClient, pair.remoteFolder).data);
                        if (r3 != null) {
                            // Update remote item info with the new
                            // modification time and size
                            f2.setSize(r3.getSize());
                            f2.setLastModified(r3.getLastModified());
                        }
                    }
                } else {

                    // Remote changed with no usable local record: the remote copy is downloaded,
                    // and a local entry is built when none was listed, so the record has a path to
                    // store.
                    if (f1 == null) {
                        String localPath = pair.localFolder.getNormalizedPath() + f2.getName();
                        f1 = FileEntry.createLocal(localPath, false);
                    }

                    // Download remote file to local folder
                    result = downloadFile(f2, pair.localFolder);
                    if (result.success) {
                        f1.setLastModified(f2.getLastModified());
                        f1.setSize(f2.getSize());
                    }
                }

                if (!result.success) {
                    break;
                }

                // Update sync items
                remoteMap.updateItem(f2);
                // Reached only after success. The remote record is updated to the new remote
                // state, and the local record is inserted or updated depending on whether one
                // existed.
                if (i2 == null) {
                    localMap.insertItem(f1, f2);
                } else {
                    localMap.updateItem(f1);
                }

            } else {

                // Remote file with no remote record: a local file strictly newer is uploaded;
                // otherwise, or when no local file exists, the remote copy is downloaded. Then a
                // remote record is inserted in every successful case.
                if (f1 != null) {
                    if (f1.getLastModified() > f2.getLastModified()) {
                        // Upload local file to remote folder
                        result = uploadFile(f1, f2, pair.remoteFolder, true);

                        if (result.success) {
                            // Get the newer remote item
                            FileEntry f3 = findByName(f1, (List<FileEntry>) listFiltered(remoteClient, pair.remoteFolder).data);
                            if (f3 != null) {
                                // Update remote item info with the new
                                // modification time and size
                                f2.setSize(f3.getSize());
                                f2.setLastModified(f3.getLastModified());
                            }
                        }
                    } else {
                        // Download remote file to local folder
                        result = downloadFile(f2, pair.localFolder);
                        f1.setLastModified(f2.getLastModified());
                        f1.setSize(f2.getSize());
                    }
                } else {
                    // Download remote file to local folder
                    f1 = FileEntry.createLocal(pair.localFolder.getNormalizedPath() + f2.getName(), false);
                    result = downloadFile(f2, pair.localFolder);
                    f1.setLastModified(f2.getLastModified());
                    f1.setSize(f2.getSize());
                }

                if (!result.success) {
                    break;
                }

                // Insert sync items
                remoteMap.insertItem(f2, f1);

                if (i2 != null) {
                    localMap.updateItem(f1);
                } else {
                    localMap.insertItem(f1, f2);
                }
            }
        }
        return result;
    }

    /**
     * Uploads a local file by copying it to a temp file with a .syncing suffix, moving that copy
     * into the remote parent, and then calling createFile on the moved entry with the original
     * name. With delOld set and a remote entry given, that entry is passed to getInfoList first.
     * Returns the first failure, or createFile's result.
     */
    private OperationResult uploadFile(FileEntry item, FileEntry remoteFile, FileEntry parent, boolean delOld) {
        MediaTypes.logDebug(String.format("Uploading file %s", item.getNormalizedPath()));

        // listFiltered skips every name ending in .syncing, so the in-flight temp copy is never
        // matched as a real file in any listing of either side.
        String fileName = item.getName() + ".syncing";
        String tempFilePath = StorageLocations.getTempPath() + File.separator + fileName;
        FileEntry tempEntry = FileEntry.createLocal(tempFilePath, false);

        File tempFile = new File(tempFilePath);
        File originalFile = new File(item.getNormalizedPath());

        try {
            // The original is never handed to the client; only the temp copy goes through
            // moveFileWithListener, so the source file stays where it is.
            FileUtils.copyFile(originalFile, tempFile);
        } catch (IOException e) {
            ProviderException ex = new ProviderException(e.getMessage(), 10002);
            return new OperationResult(false, ex);
        }

        progress.startTime = (new Date()).getTime();
        progress.currentFile = item;
        progress.totalSize = item.getSize();
        progress.transferredSize = 0;
        TaskRunner.executeSimple(new TaskRunner.Listener() {
            @Override
            public void onDone() {
                listener.onItemUpdated(SyncTask.this);
            }
        });

        ProgressListener2 progressListener = new ProgressListener2() {

            @Override
            public void onProgress(long processed, long total) {

                progress.transferredSize = processed;

                TaskRunner.executeSimple(new TaskRunner.Listener() {
                    @Override
                    public void onDone() {
                        listener.onItemUpdated(SyncTask.this);
                    }
                });
            }
        };

        /* Now upload local file */
        OperationResult result = remoteClient.moveFileWithListener(tempEntry, parent, progressListener);

        if (result.success) {

            if (delOld && remoteFile != null) {
                // The remote file exists but with an older modification
                List<FileEntry> deletes = new ArrayList<>();
                deletes.add(remoteFile);
                // The result of getInfoList is not checked, so the upload continues to the final
                // step either way.
                remoteClient.getInfoList(deletes);
            }
            FileEntry uploadedFile = (FileEntry)result.data;

            // This step's result replaces the move result, so its data, not the moved temp entry,
            // is what callers receive.
            result = remoteClient.createFile(uploadedFile, item.getName());
            TaskRunner.executeSimple(new TaskRunner.Listener() {
                @Override
                public void onDone() {
                    listener.onItemUpdated(SyncTask.this);
                }
            });
        }

        return result;
    }

    /**
     * Probes the remote root by listing it, writing a small local temp file under a fixed name,
     * moving it into remoteRoot, and checking a fresh listing for that name. A found probe is
     * passed to getInfoList; a missing one fails with code 10007.
     */
    private OperationResult checkSyncAbility() {

        // Perform a simple file upload/delete on the server
        OperationResult result = listFiltered(remoteClient, info.remoteFolder);
        // Listing first makes an unreachable remote, or a cancelled task, fail before any temp
        // file is written.
        if (!result.success) {
            return result;
        }

        // The same fixed name is excluded by listFiltered, so the probe never takes part in the
        // sync itself.
        String fileName = "test_1f36ebe4-a6a8-11e8-98d0-529269fb1459.txt";
        File uploadFile = new File(StorageLocations.getTempPath() + File.separator + fileName);

        // Create temp test file
        FileEntry tempFileEntry = FileEntry.createLocal(uploadFile.getPath(), false);
        // The writer is closed in finally, so a failed write still releases the file handle before
        // the IOException becomes a 10002 failure.
        try {
            Writer writer = new FileWriter(uploadFile);
            try {
                writer.write("Testing file sync ability...");
                writer.flush();
            } finally {
                writer.close();
            }
        } catch (IOException e) {
            ProviderException ex = new ProviderException(e.getMessage(), 10002);
            return new OperationResult(false, ex);
        }

        // Now upload the test file
        result = remoteClient.moveFileWithListener(tempFileEntry, remoteRoot, null);
        if (!result.success) {
            return result;
        }

        // Now list the remote to see if the file was uploaded
        FileEntry targetItem = null;
        // getInfo is called directly, because listFiltered would hide the probe name being
        // searched for.
        OperationResult listResult = remoteClient.getInfo(info.remoteFolder);
        if (!listResult.success) {
            return listResult;
        }
        List<FileEntry> entries = (List<FileEntry>) listResult.data;
        for (FileEntry f : entries) {
            if (fileName.equals(f.getName())) {
                targetItem = f;
                break;
            }
        }

        if (targetItem != null) {
            List<FileEntry> items = new ArrayList<>();
            items.add(targetItem);
            remoteClient.getInfoList(items);
        } else {
            ProviderException ex = new ProviderException("Sync ability check: Failed to upload file!", 10007);
            return new OperationResult(false, ex);
        }

        // On success this is still the move result; getInfoList's result on the probe is not
        // checked.
        return result;
    }

    /**
     * Canonical paths collapse .. segments and links before comparing. For example, base /data/tmp
     * and path /data/tmp/a.txt give prefix /data/tmp/ and true, while /data/tmpx/a fails because
     * the prefix includes the separator. Any IOException counts as outside.
     */
    private static boolean isWithin(String basePath, String path) {
        try {
            String base = new File(basePath).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            // The length check rejects a path that resolves to the base folder itself, for example
            // a name of . or an empty name.
            return target.startsWith(prefix) && target.length() > prefix.length();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Linear, case-sensitive exact match on name; returns the first match or null, so with
     * duplicate names only the first is ever used.
     */
    private FileEntry findByName(FileEntry item, List<FileEntry> items) {
        for (FileEntry item2 : items) {
            if (item2.getName().equals(item.getName())) {
                return item2;
            }
        }
        return null;
    }

    /**
     * Lists a folder through the given client and drops the .syncing temp files and the probe
     * file. When cancelled it returns a failure with no error and no client call, which is how
     * cancellation reaches the pass loops. On success data is a new list; on failure the client's
     * result is returned unchanged.
     */
    private OperationResult listFiltered(FileSystem client, FileEntry parent) {

        OperationResult result = new OperationResult(false);
        if (state.equals(TransferState.Cancelled)) {
            return result;
        }
        result = client.getInfo(parent);
        List<FileEntry> items = new ArrayList<>();

        // Exclude special files / folders
        if (result.success) {
            for (FileEntry item : (List<FileEntry>) result.data) {
                if (item.getName().endsWith(".syncing") ||
                        item.getName().equals("test_1f36ebe4-a6a8-11e8-98d0-529269fb1459.txt")) {
                    continue;
                }
                items.add(item);
            }
            result = new OperationResult(true, items);
        }
        return result;
    }

    /**
     * Remote trees go first, and local trees are only touched when every remote tree succeeded;
     * the first failure in either list stops the rest.
     */
    private OperationResult applyDeletions() {
        OperationResult result = new OperationResult(true);

        for (FileEntry f : toDeleteRemote) {
            result = deleteRemoteTree(f);
            if (!result.success) {
                break;
            }
        }

        if (!result.success) {
            return result;
        }

        for (FileEntry f : toDeleteLocal) {
            result = deleteLocalTree(f);
            if (!result.success) {
                break;
            }
        }
        return result;
    }

    /**
     * Removes a local folder tree bottom-up: child folders recurse first, each file is passed to
     * getInfoList and then dropped from both stores, and the folder itself is handled last. Store
     * rows are looked up by local path.
     */
    private OperationResult deleteLocalTree(FileEntry parent) {

        OperationResult result = new OperationResult(true);

        // Root folder
        if (parent.getNormalizedPath().equals(localRoot.getNormalizedPath())) {
            // The local root is refused with a failure carrying no error, which ends the sync as
            // Failed.
            return new OperationResult(false);
        }

        OperationResult listResult = listFiltered(localClient, parent);
        if(listResult.success) {

            for (FileEntry item : (List<FileEntry>)listResult.data) {
                // The child folder's result is not checked, so the loop goes on to the remaining
                // entries whatever that call returns.
                if (item.isFolder()) {
                    deleteLocalTree(item);
                    continue;
                }

                // Delete local file
                MediaTypes.logDebug("Delete local file " + item.getName());

                List<FileEntry> l = new ArrayList<>();
                l.add(item);
                // The first failing file stops the loop, but the parent folder is still passed to
                // getInfoList afterwards, and that later call decides the returned result.
                result = localClient.getInfoList(l);
                if (!result.success) {
                    break;
                }

                 // Delete corresponding remote item
                FileEntry ritem = remoteMap.findByLocalPath(item);
                if (ritem != null) {
                    remoteMap.deleteItem(ritem);
                }

                // Delete from local map
                FileEntry litem = localMap.findByLocalPath(item);
                if (litem != null) {
                    localMap.deleteItem(litem);
                }
            }

            // Delete parent folder
            MediaTypes.logDebug("Delete remote file " + parent.getName());
            List<FileEntry> l = new ArrayList<>();
            l.add(parent);
            result = localClient.getInfoList(l);

            if (result.success) {

                // Delete corresponding remote item
                FileEntry ritem = remoteMap.findByLocalPath(parent);
                if (ritem != null) {
                    remoteMap.deleteItem(ritem);
                }

                // Delete from local map
                FileEntry litem = localMap.findByLocalPath(parent);
                if (litem != null) {
                    localMap.deleteItem(litem);
                }
            }
        }
        return result;
    }

    /**
     * Mirror of deleteLocalTree for the remote side, with store rows found by remote path instead
     * of local path, and the remote root refused the same way.
     */
    private OperationResult deleteRemoteTree(FileEntry parent) {

        OperationResult result = new OperationResult(true);

        // Root folder
        if (parent.getNormalizedPath().equals(remoteRoot.getNormalizedPath())) {
            return new OperationResult(false);
        }

        OperationResult listResult = listFiltered(remoteClient, parent);
        if(listResult.success) {

            for (FileEntry item : (List<FileEntry>)listResult.data) {
                if (item.isFolder()) {
                    // As in the local version, the child folder's result is not checked and the
                    // loop continues.
                    deleteRemoteTree(item);
                    continue;
                }

                // Delete remote file
                MediaTypes.logDebug("Delete remote file " + item.getName());

                List<FileEntry> l = new ArrayList<>();
                l.add(item);
                result = remoteClient.getInfoList(l);
                if (!result.success) {
                    break;
                }

                // Delete from remote map
                FileEntry ritem = remoteMap.findByRemotePath(item);
                if (ritem != null) {
                    remoteMap.deleteItem(ritem);
                }

                // Delete corresponding local item
                FileEntry litem = localMap.findByRemotePath(item);
                if (litem != null) {
                    localMap.deleteItem(litem);
                }
            }

            // Delete parent folder
            MediaTypes.logDebug("Delete remote file " + parent.getName());
            List<FileEntry> l = new ArrayList<>();
            l.add(parent);
            // As in the local version, the parent's result replaces any earlier failure from a
            // file in the loop.
            result = remoteClient.getInfoList(l);

            if (result.success) {
                // Delete from remote map
                FileEntry ritem = remoteMap.findByRemotePath(parent);
                if (ritem != null) {
                    remoteMap.deleteItem(ritem);
                }

                // Delete corresponding local item
                FileEntry litem = localMap.findByRemotePath(parent);
                if (litem != null) {
                    localMap.deleteItem(litem);
                }
            }
        }
        return result;
    }

    /**
     * One local folder and its remote counterpart, visited together by both passes; child pairs
     * are always built from a local entry and the remote entry matched or created for it.
     */
    private class FolderPair {
        FileEntry localFolder;
        FileEntry remoteFolder;

        FolderPair(FileEntry localFolder, FileEntry remoteFolder) {
            this.localFolder = localFolder;
            this.remoteFolder = remoteFolder;
        }
    }
}
