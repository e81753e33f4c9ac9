/*
 * A queue item that moves a list of entries into a target folder. The constructor creates a
 * file-system provider for each connection and leaves the item Waiting. start switches it to
 * Transferring and, when source and target connections are equal, hands the move to the source
 * provider with a FileOperation callback. That callback maps the provider's final status onto
 * Finished, Failed or Cancelled and records a failure's exception message. It then reports through
 * the listener, which must be set before start, as TransferManager.addItem does.
 */
package app.transfer;

import android.content.Context;

import java.util.List;

import app.filesystem.FileOperation;
import app.filesystem.FileSystem;
import app.filesystem.FileSystemFactory;
import app.filesystem.TransferProgress;
import app.model2.FileEntry;
import app.model2.ServerConnection;
import app.transfer.TransferItem.TransferItemListener;
import app.transfer.TransferItem.TransferState;

public class FileTransferItem implements TransferItem {
    private ServerConnection source, target;
    private List sources;
    private FileEntry targetFile;

    private TransferProgress progress;
    private FileSystem sourceTask, targetTask;
    private TransferItemListener listener;
    private Context context;

    private String errorMessage;

    private TransferState state;

    public FileTransferItem(Context context, ServerConnection source, List sources, ServerConnection target, FileEntry targetFile) {
        this.progress = new TransferProgress();
        this.state = TransferState.Waiting;
        this.context = context;
        this.source = source;
        this.sources = sources;
        this.sourceTask = FileSystemFactory.createProvider(context, source);
        this.target = target;
        this.targetFile = targetFile;
        this.targetTask = FileSystemFactory.createProvider(context, target);

        // Shows the first entry as the current file straight away, so list rows and the progress
        // dialog have a name to display. With an empty list, currentFile stays unset and the list
        // adapter renders a blank row.
        if (sources.size() > 0) {
            progress.currentFile = (FileEntry)sources.get(0);
        }
    }

    @Override
    public String getErrorMessage() {
        return errorMessage;
    }

    /**
     * Marks the item Cancelled and cancels both providers.
     */
    @Override
    public void cancel() {
        this.state = TransferState.Cancelled;
        if (sourceTask != null) {
            sourceTask.cancel();
        }
        if (targetTask != null) {
            targetTask.cancel();
        }
    }

    @Override
    public void start() {
        this.state = TransferState.Transferring;
        if (source.equals(target)) {
            // Same server to same server, move files
            FileOperation callback = new FileOperation() {
                @Override
                public void onPrepare(FileSystem handler, TransferProgress info) {
                    listener.onItemUpdated(FileTransferItem.this);
                }

                @Override
                public void execute(FileSystem handler, OperationStatus status, Object data) {
                    if (status.equals(OperationStatus.Successed)) {
                        setState(TransferState.Finished);
                    } else if (status.equals(OperationStatus.Failed)) {
                        setState(TransferState.Failed);
                        // Only Exception payloads carry a message; any other data leaves
                        // errorMessage unchanged.
                        if (data != null && data instanceof Exception) {
                            setErrorMessage(((Exception)data).getMessage());
                        }
                    } else {
                        // Any status other than Successed or Failed is treated as cancellation.
                        setState(TransferState.Cancelled);
                    }
                    // The manager reads this item's state inside onItemFinished, so the state must
                    // be set before this call.
                    listener.onItemFinished(FileTransferItem.this, peekErrorMessage());
                }
            };

            // The handler must be in place before moveFiles, so the provider can report onPrepare
            // and execute back to this item.
            sourceTask.setHandler(callback);
            sourceTask.moveFiles(sources, targetFile);
        }
    }

    private void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    private void setState(TransferState state) {
        this.state = state;
    }

    @Override
    public ServerConnection getTarget() {
        return target;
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
    public ServerConnection getSource() {
        return source;
    }

    @Override
    public Context getContext() {
        return context;
    }

    @Override
    public TransferState getState() {
        return state;
    }

    private String peekErrorMessage() {
        return errorMessage;
    }

}
