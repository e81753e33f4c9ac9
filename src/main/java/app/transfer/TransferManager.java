/*
 * Keeps the process-wide transfer queue and runs it one item at a time. addItem queues an item and
 * registers the manager as its listener. startNext is triggered by resumeQueue, by each finished
 * or failed item, and by cancelling a running item through cancelItem. It starts the first Waiting
 * item when none is Transferring and stops the background service when that service reports idle.
 * Progress and completion events go to the progress dialog when one is registered, and otherwise
 * to the list dialog fragment.
 */
package app.transfer;

import android.content.Context;
import android.content.Intent;

import com.alrinex.fileexplorer.filereaders.BackgroundService;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import app.model2.StringIds;
import app.util.MediaTypes;

public class TransferManager implements TransferItem.TransferItemListener {
    private static TransferManager instance = null;

    private TransferDialogFragment callback;
    private TransferProgressDialog progressDialog;
    private long lastUpdate = 0;
    private final ArrayList<TransferItem> items = new ArrayList<>();

    private TransferManager() {
    }

    /**
     * An item may start only while it is Waiting and no item in the queue is Transferring, which
     * limits the queue to one running transfer.
     */
    private boolean canStart(TransferItem item) {
        if (!item.getState().equals(TransferItem.TransferState.Waiting)) {
            return false;
        }
        int activeCount = 0;
        for (TransferItem curItem : items) {
            if (curItem.getState().equals(TransferItem.TransferState.Transferring)) {
                activeCount++;
            }
        }
        if (activeCount < 1) {
            return true;
        }
        return false;
    }

    /**
     * Walks the queue in insertion order under the list lock and starts the first item that
     * canStart accepts. Returns whether one was started.
     */
    private boolean startNext() {
        boolean oneStarted = false;
        Context context = null;
        synchronized (items) {
            for (TransferItem item : items) {
                // The first item's context is kept, so the service can still be stopped when
                // nothing is started.
                if (context == null) {
                    context = item.getContext();
                }
                if (canStart(item)) {
                    startItem(item);
                    oneStarted = true;
                    break;
                }
            }
        }

        // This runs whether or not an item started; stopping depends only on the service's own
        // idle flag.
        if (BackgroundService.isIdle() && context != null) {
            Intent intent = new Intent(context, BackgroundService.class);
            context.stopService(intent);
        }

        return oneStarted;
    }

    private void startItem(TransferItem item) {
        BackgroundService.start(item.getContext());
        item.start();
    }

    /**
     * Creates the one shared instance lazily, on first use.
     */
    public static TransferManager getInstance() {
        if (instance == null) {
            instance = new TransferManager();
        }
        return instance;
    }

    @Override
    public void onItemUpdated(TransferItem item) {
        long curTime = (new Date()).getTime();
        // Refreshes the UI at most once every 100 ms across all items; updates that arrive sooner
        // are dropped, not queued. The first update always passes because lastUpdate starts at 0.
        if (lastUpdate <= 0 || (curTime - lastUpdate >= 100)) {
            lastUpdate = curTime;
            if (progressDialog != null) {
                progressDialog.updateProgress(item);
            } else if (callback != null) {
                callback.onTransferUpdated(item);
            }
        }
    }

    @Override
    public void onItemFinished(TransferItem item, String errorMessage) {
        // A failure closes the progress dialog, shows the error text if there is any and starts
        // the next queued item. Cancelled items get no handling here.
        if (item.getState() == TransferItem.TransferState.Failed) {
            if (progressDialog != null) {
                progressDialog.dismissDialog();
            } else if (callback != null) {
                callback.onTransferUpdated(item);
            }
            Context context = item.getContext();
            if (!MediaTypes.isEmpty(errorMessage)) {
                MediaTypes.showAlertText(context, context.getString(StringIds.errorTitle), errorMessage);
            }
            startNext();
        } else if (item.getState() == TransferItem.TransferState.Finished) {
            // startNext runs before the dialog check, so the progress dialog stays open when
            // another item follows and closes only when nothing is left to start.
            boolean itemStarted = startNext();
            if (progressDialog != null) {
                if (!itemStarted) {
                    progressDialog.dismissDialog();
                }
            } else if (callback != null) {
                callback.onTransferUpdated(item);
            }
        }
    }

    /**
     * The item is not started here; resumeQueue or a finishing item has to start it.
     */
    public void addItem(TransferItem item) {
        synchronized (items) {
            item.setListener(this);
            items.add(item);
        }
    }

    /**
     * Returns the live list, not a copy; the list adapter edits it directly.
     */
    public List getItems() {
        return items;
    }

    public List<TransferItem> getActiveItems() {
        List<TransferItem> activeItems = new ArrayList<>();
        for (TransferItem item : items) {
            if (item.getState().equals(TransferItem.TransferState.Transferring) ||
                    item.getState().equals(TransferItem.TransferState.Waiting)) {
                activeItems.add(item);
            }
        }
        return activeItems;
    }

    public boolean hasActive() {
        // Check items for active items
        for (TransferItem item : items) {
            if (item.getState().equals(TransferItem.TransferState.Transferring) ||
                    item.getState().equals(TransferItem.TransferState.Waiting)) {
                return true;
            }
        }
        return false;
    }

    public void setProgressDialog(TransferProgressDialog progressDialog) {
        this.progressDialog = progressDialog;
    }

    public void setCallback(TransferDialogFragment callback) {
        this.callback = callback;
    }

    public void resumeQueue() {
        // start at most 1 transfer
        startNext();
    }

    public void cancelAll() {
        for (TransferItem item : items) {
            if (item.getState().equals(TransferItem.TransferState.Waiting) ||
                    item.getState().equals(TransferItem.TransferState.Transferring)) {
                item.cancel();
            }
        }
    }

    /**
     * Only cancelling a running item frees the single slot, so the next Waiting item is started
     * only in that case.
     */
    public void cancelItem(TransferItem item) {
        if (item.getState().equals(TransferItem.TransferState.Transferring)) {
            item.cancel();
            startNext();
        } else {
            item.cancel();
        }
    }
}
