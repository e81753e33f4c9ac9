/*
 * Runs one folder backup as a TransferItem on its own executor thread and reports progress and the
 * outcome to a TransferItemListener. start stores Running, and the worker then lists
 * record.remoteFolder through localStorage and record.localFolder through remoteStorage. It asks
 * shouldUpload about each file of the second listing and sends the chosen ones with
 * moveFileWithListener. The worker writes progress, which getInfo hands out, and reads state,
 * which cancel() may change at any time. finish stores the final status and then notifies the
 * listener.
 */
package app.backup;

import app.files.TaskRunner;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.OperationResult;
import app.filesystem.ProgressListener2;
import app.filesystem.TransferProgress;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.transfer.TransferItem;
import app.transfer.TransferItem.TransferItemListener;
import app.transfer.TransferItem.TransferState;
import app.util.MediaTypes;

import android.content.Context;

import java.util.Date;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class BackupTransferTask implements TransferItem {

    /**
     * Waiting is set on the record in memory only, and the database sees no change until start.
     * localStorage is built from record.server and remoteStorage from record.serverEntry.
     */
    public BackupTransferTask(Context context, BackupRecord record){
        this.context = context;
        this.record = record;
        this.record.status = BackupRecord.BackupStatus.Waiting;
        remoteServer = record.serverEntry;
        localFolderRef = record.localFolder;
        serverRef = record.server;
        remoteFolderRef = record.remoteFolder;
        remoteStorage = FileSystemFactory.createProvider(context, remoteServer);
        localStorage = FileSystemFactory.createProvider(context, serverRef);
        progress.currentFile = localFolderRef;
        executor = Executors.newCachedThreadPool();
    }

    /**
     * Set this before start, because progress updates and finish call the listener without a null
     * check.
     */
    @Override
    public void setListener(TransferItemListener listener){
        this.listener = listener;
    }

    @Override
    public TransferProgress getInfo(){
        return progress;
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Stores Cancelled at once and asks both providers to cancel. executor.shutdown does not
     * interrupt the worker, which stops at its next check of state; finish then stores Cancelled
     * again with a new time.
     */
    @Override
    public void cancel() {
        state = TransferState.Cancelled;
        this.record.status = BackupRecord.BackupStatus.Cancelled;
        BackupRecordDao dao = BackupRecordDao.getInstance();
        dao.updateStatus(this.record.status, this.record);
        if (remoteStorage != null) {
            remoteStorage.cancel();
        }
        if (localStorage != null) {
            localStorage.cancel();
        }
        executor.shutdown();
    }

    /**
     * A failed result after cancel() is stored as Cancelled with no error message. Other failures
     * set state to Failed and copy the error's message if there is one. The database is written
     * before the listener is told.
     */
    private void finish(OperationResult result) {
        if (result.success) {
            state = TransferState.Finished;
            record.status = BackupRecord.BackupStatus.Success;
        } else {
            if (state.equals(TransferState.Cancelled)) {
                record.status = BackupRecord.BackupStatus.Cancelled;
            } else {
                state = TransferState.Failed;
                record.status = BackupRecord.BackupStatus.Failure;
                if (result.error != null) {
                    errorMessage = result.error.getMessage();
                }
            }
        }

        BackupRecordDao dao = BackupRecordDao.getInstance();
        dao.updateStatus(record.status, record);
        TaskRunner.executeSimple(new TaskRunner.Listener() {

            @Override
            public void onDone() {
                listener.onItemFinished(BackupTransferTask.this, errorMessage);
            }
        });
    }

    /**
     * The file named in uploadingFileName is always sent, since the last run may have stopped
     * partway through it. Otherwise a file is skipped only when a same-named entry is at least as
     * new, in whole seconds as servers keep upload times: 100.5 s vs 100 s skip, 101 vs 100 send.
     */
    private boolean shouldUpload(FileEntry remoteFile, List<FileEntry> localFiles) {
        if (!MediaTypes.isEmpty(record.uploadingFileName) && remoteFile.getName().equals(record.uploadingFileName)) {
            return true;
        }
        for (FileEntry file : localFiles) {
            if (remoteFile.getName().equals(file.getName()) && remoteFile.getLastModified() / 1000 <= file.getLastModified() / 1000) {
                return false;
            }
            if (remoteFile.getName().equals(file.getName())) {
                remoteFile.setThumbnailUrl(file.getNormalizedPath());
            }
        }
        return true;
    }


    @Override
    public void start() {
        state = TransferState.Transferring;
        record.status = BackupRecord.BackupStatus.Running;
        progress.startTime = new Date().getTime();
        BackupRecordDao dao = BackupRecordDao.getInstance();
        dao.updateStatus(record.status, record);

        Runnable task = new Runnable () {
                @Override
                public void run() {
                    // localResult lists the folder that shouldUpload compares against, and
                    // remoteResult lists record.localFolder, whose entries are the candidates to
                    // send. If either listing fails, the run ends with that failure.
                    OperationResult localResult = localStorage.getInfo(remoteFolderRef);
                    if (!localResult.success) {
                        finish(localResult);
                        return;
                    }
                    OperationResult remoteResult = remoteStorage.getInfo(localFolderRef);
                    if (!remoteResult.success) {
                        finish(remoteResult);
                        return;
                    }
                    // On success, getInfo's data is taken to be a List of FileEntry.
                    List<FileEntry> localFiles = (List<FileEntry>) localResult.data;
                    List<FileEntry> remoteFiles = (List<FileEntry>) remoteResult.data;
                    // fileCount counts folders but totalSize does not. fileIndex also counts
                    // folders, so both counters end at the same value.
                    computeProgress(remoteFiles);
                    OperationResult finalResult = null;
                    for (FileEntry remote : remoteFiles) {
                        // Checked once per entry, so a cancel during a transfer takes effect only
                        // after moveFileWithListener returns.
                        if (TransferState.Cancelled.equals(state)) {
                            record.status = BackupRecord.BackupStatus.Cancelled;
                            finalResult = new OperationResult(false);
                            break;
                        }
                        progress.fileIndex += 1;
                        // Subfolders are not entered; only files directly inside the folder are
                        // considered.
                        if (remote.isFolder()) {
                            continue;
                        }
                        if (!shouldUpload(remote, localFiles)) {
                            // Skipped files still count toward transferredSize, so the bar can
                            // reach totalSize.
                            progress.transferredSize += remote.getSize();
                            continue;
                        }
                        // Stored before sending, so if the run stops during this file,
                        // shouldUpload sends it again in the next run.
                        dao.updateUploadingFileName(remote.getName(), record);
                        progress.currentFile = remote;
                        progress.currentFileSize = remote.getSize();
                        progress.currentTransferred = 0;
                        // Bytes counted before this file. With 150 already counted, a report of 40
                        // bytes for this file makes transferredSize 190.
                        long baseBytes = progress.transferredSize;
                        ProgressListener2 listener2 = new ProgressListener2() {

                            @Override
                            public void onProgress(long transfered,long totalSize) {
                                progress.currentTransferred = transfered;
                                progress.transferredSize = baseBytes + transfered;
                                TaskRunner.executeSimple(new TaskRunner.Listener () {

                                    @Override
                                    public void onDone() {
                                        listener.onItemUpdated(BackupTransferTask.this);
                                    }
                                });
                            }
                        };
                        // The first failed move ends the loop, and later files are not attempted.
                        finalResult = localStorage.moveFileWithListener(remote, remoteFolderRef, listener2);
                        if (!finalResult.success) {
                            break;
                        }
                        // Counters are set to the full size in case the last report was lower.
                        // With baseBytes 150 and a 100-byte file, transferredSize ends at 250.
                        progress.currentTransferred = remote.getSize();
                        progress.transferredSize = baseBytes + remote.getSize();
                        TaskRunner.executeSimple(new TaskRunner.Listener () {

                            @Override
                            public void onDone() {
                                listener.onItemUpdated(BackupTransferTask.this);
                            }
                        });
                    }
                    // This is null only when the loop neither sent a file nor saw a cancel, as
                    // with an empty folder or every file skipped, and that counts as success.
                    if (null == finalResult) {
                        finalResult = new OperationResult(true);
                    }
                    finish(finalResult);
                }
            };
        executor.submit(task);
    }

    @Override
    public ServerConnection getTarget() {
        return serverRef;
    }

    @Override
    public ServerConnection getSource() {
        return remoteServer;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public TransferState getState() {
        return state;
    }

    public BackupRecord getRecord() {
        return record;
    }

    /**
     * For one folder plus files of 100 and 50 bytes, this gives totalSize 150 and fileCount 3.
     */
    private void computeProgress(List<FileEntry> entries) {
        long totalSize = 0;
        for (FileEntry entry : entries) {
            if (entry.isFolder()) {
                continue;
            }
            totalSize += entry.getSize();
        }
        progress.totalSize = totalSize;
        progress.fileCount = entries.size();
    }

    private FileEntry localFolderRef;
    private ServerConnection serverRef;
    private FileEntry remoteFolderRef;
    private ExecutorService executor;
    private Context context;
    private ServerConnection remoteServer;
    private BackupRecord record;
    private String errorMessage;
    private FileSystem remoteStorage;
    private FileSystem localStorage;
    /**
     * volatile because cancel() writes it on the caller's thread while the worker reads it in its
     * loop.
     */
    private volatile TransferState state = TransferState.Waiting;
    private TransferProgress progress = new TransferProgress();
    private TransferItemListener listener;
}
