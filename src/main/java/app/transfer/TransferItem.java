/*
 * Contract for a queued transfer: its lifecycle states, a listener for progress and completion,
 * start and cancel controls, and accessors for source, target, progress, context and error text.
 */
package app.transfer;

import android.content.Context;

import app.filesystem.TransferProgress;
import app.model2.ServerConnection;

public interface TransferItem {
    enum TransferState {
        Waiting,
        Transferring,
        Finished,
        Failed,
        Cancelled,
    }

    interface TransferItemListener {
        void onItemUpdated(TransferItem item);
        void onItemFinished(TransferItem item, String message);
    }

    String getErrorMessage();

    void cancel();

    void start();

    ServerConnection getTarget();

    void setListener(TransferItemListener listener);

    TransferProgress getInfo();

    ServerConnection getSource();

    Context getContext();

    TransferState getState();
}
