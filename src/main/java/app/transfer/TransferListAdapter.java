/*
 * Backs the transfer list dialog, turning each queued item into a swipeable row with file and
 * server icons, a state line and a cancel or remove button. Rows are recycled through getView. The
 * progress bar and the remaining-time estimate appear only while an item is transferring, and the
 * estimate uses the average rate since the item started. The button either asks the
 * TransferManager to cancel an active item or removes an inactive one from the list it shares with
 * the manager.
 */
package app.transfer;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.alrinex.fileexplorer.ui.widget.SwipeMenuLayout;

import java.util.Date;
import java.util.List;

import app.backup.BackupTransferTask;
import app.files.FileTypeResolver;
import app.filesystem.TransferProgress;
import app.model2.DrawableIds;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.store.SyncTask;
import app.util.MediaTypes;

class TransferListAdapter extends BaseAdapter {
    private Context context;
    /**
     * Set through setItems and not copied, so removals here change the caller's list. It must be
     * set before the adapter is attached, since getCount reads it without a null check.
     */
    private List items;

    TransferListAdapter(Context context) {
        this.context = context;
    }

    private void showTimeAndSpeed(TransferProgress info, TextView text) {
        // Without a start time or any transferred bytes there is nothing to extrapolate from, so
        // the unknown-time text is shown.
        if (info.startTime > 0 && info.transferredSize > 0) {
            Date curTime = new Date();
            // Remaining time is elapsed seconds per transferred byte times the remaining bytes.
            // Example: 10 s elapsed with 1,000 of 5,000 bytes done gives 0.01 × 4,000 = 40 s,
            // shown as seconds only; 200 s would show as 3 minutes 20 seconds.
            long delta = (curTime.getTime() - info.startTime) / 1000;
            long remain = (info.totalSize - info.transferredSize);
            double progress = delta / ((double)info.transferredSize);
            long remainTime = (long)(progress * remain);
            long min = remainTime / 60;
            long sec = remainTime % 60;
            String expect = context.getResources().getString(StringIds.estimatedTimeLabel);
            String mins = context.getResources().getString(StringIds.minutesUnit);
            String secs = context.getResources().getString(StringIds.secondsUnit);
            String display;
            if (min > 0) {
                display = expect + " " + min + mins + " " + sec + secs;
            } else {
                display = expect + " " + sec + " " + secs;
            }
            // Average speed in bytes per second since start. It is skipped during the first
            // second, when integer division leaves delta at 0.
            if (delta > 0) {
                long speed = info.transferredSize / delta;
                String speedString = MediaTypes.formatSize(speed) + "/s";
                display += " (" + speedString + " )";
            }
            text.setText(display);
        } else {
            text.setText(StringIds.timeUnknown);
        }
    }

    /**
     * The item is looked up again by position for the state check, while removal uses the item
     * captured when the row was bound. Waiting or Transferring items are cancelled through the
     * manager, which starts the next queued item only when a Transferring one is cancelled. Any
     * other item is removed from the shared list.
     */
    private void onItemButtonClick(SwipeMenuLayout layout, int position, TransferItem item, View view) {
        layout.closeMenu();
        TransferItem cancelItem = (TransferItem)items.get(position);
        if (cancelItem.getState() == TransferItem.TransferState.Waiting ||
                cancelItem.getState() == TransferItem.TransferState.Transferring) {
            TransferManager.getInstance().cancelItem(cancelItem);
        } else {
            items.remove(item);
        }
        notifyDataSetChanged();
    }

    void setItems(List items) {
        this.items = items;
    }

    @Override
    public int getCount() {
        return this.items.size();
    }

    @Override
    public Object getItem(int i) {
        return this.items.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row position doubles as the id, so ids shift after a removal.
        return i;
    }

    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        try {
            if (view == null) {
                LayoutInflater inflator = LayoutInflater.from(context);
                view = inflator.inflate(LayoutIds2.transferListItem, viewGroup, false);
            }
            View itemLayout = view;
            final TransferItem item = (TransferItem) items.get(position);
            // An item without progress info or a current file gets a freshly inflated row, with
            // nothing filled in.
            if (item == null || (item.getInfo() == null) || item.getInfo().currentFile == null) {
                return LayoutInflater.from(context).inflate(LayoutIds2.transferListItem, viewGroup, false);
            }
            TransferProgress info = item.getInfo();
            ServerConnection source = item.getSource();
            ServerConnection target = item.getTarget();
            TransferItem.TransferState state = item.getState();

            // File icons
            ImageView fileIcon = (ImageView) itemLayout.findViewById(ViewIds.fileIcon);
            TextView nameText = (TextView) itemLayout.findViewById(ViewIds.fileName);

            // Display file info
            FileEntry curFile = info.currentFile;
            // Sync and backup tasks get fixed icons; other transfers show a folder icon or a type
            // icon chosen from the current file's name.
            if (item instanceof SyncTask) {
                // Sync item
                fileIcon.setImageResource(DrawableIds.syncIcon);
            } else if (item instanceof BackupTransferTask) {
                // backup
                fileIcon.setImageResource(DrawableIds.backupIcon);
            } else {
                if (curFile.isFolder()) {
                    fileIcon.setImageResource(DrawableIds.folderIcon);
                } else {
                    int iconId = FileTypeResolver.getFileTypeIcon(curFile.getName());
                    fileIcon.setImageResource(iconId);
                }
            }

            nameText.setText(curFile.getName());

            // Setup source and target
            ImageView sourceIcon = (ImageView) itemLayout.findViewById(ViewIds.sourceIcon);
            sourceIcon.setImageResource(source.getIconRes());
            TextView sourceName = (TextView) itemLayout.findViewById(ViewIds.sourceName);
            sourceName.setText(source.getName());

            ImageView targetIcon = (ImageView) itemLayout.findViewById(ViewIds.targetIcon);
            targetIcon.setImageResource(target.getIconRes());
            TextView targetName = (TextView) itemLayout.findViewById(ViewIds.targetName);
            targetName.setText(target.getName());

            // States and stuff
            TextView sizeText = (TextView) itemLayout.findViewById(ViewIds.statusText);
            ProgressBar progressBar = (ProgressBar) itemLayout.findViewById(ViewIds.progressBar);
            // Each of the five states sets both the progress bar visibility and the status text,
            // so a recycled row does not keep another item's values for these.
            if (state == TransferItem.TransferState.Waiting) {
                progressBar.setVisibility(View.INVISIBLE);
                sizeText.setText(StringIds.stateWaiting);
            } else if (state == TransferItem.TransferState.Transferring) {
                progressBar.setVisibility(View.VISIBLE);
                int progress = 0;
                if (info.totalSize > 0) {
                    // Percent done, computed in double. Example: 250 of 1,000 bytes gives 25. A
                    // zero total leaves the bar at 0.
                    progress = (int) (((double) info.transferredSize) * 100 / info.totalSize);
                }
                progressBar.setProgress(progress);
                showTimeAndSpeed(info, sizeText);
            } else if (state == TransferItem.TransferState.Cancelled) {
                progressBar.setVisibility(View.INVISIBLE);
                sizeText.setText(StringIds.stateCancelled);
            } else if (state == TransferItem.TransferState.Finished) {
                progressBar.setVisibility(View.INVISIBLE);
                sizeText.setText(StringIds.stateFinished);
            } else if (state == TransferItem.TransferState.Failed) {
                progressBar.setVisibility(View.INVISIBLE);
                String failed = context.getString(StringIds.stateFailed);
                // A Failed row appends the item's error message when there is one.
                if (!MediaTypes.isEmpty(item.getErrorMessage())) {
                    failed += (" " + item.getErrorMessage());
                }
                sizeText.setText(failed);
            }

            // Cancel or remove button
            final SwipeMenuLayout swipeLayout = (SwipeMenuLayout) itemLayout;
            // The row's root view is itself the SwipeMenuLayout, so its menu can be closed on
            // click. Active items offer Cancel and all others offer Remove.
            Button button = (Button) itemLayout.findViewById(ViewIds.actionButton);
            if (state == TransferItem.TransferState.Waiting || state == TransferItem.TransferState.Transferring) {
                button.setText(StringIds.actionCancel);
            } else {
                button.setText(StringIds.actionRemove);
            }
            // position and item are captured at bind time, and the listener is replaced every time
            // the row is rebound.
            button.setOnClickListener(v -> onItemButtonClick(swipeLayout, position, item, v));

            return itemLayout;
        } catch (Exception ex) {
            // Any failure while binding is logged, and the recycled view is returned as it stands,
            // possibly only partly filled.
            MediaTypes.logException(ex);
        }
        return view;
    }
}
