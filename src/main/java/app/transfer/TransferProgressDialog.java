/*
 * Wraps an AlertDialog showing progress for one transfer item: title, source and target servers,
 * current file, a percent bar, remaining time with speed, and remaining file count. The dialog is
 * built on the first show and reused after that. While the dialog is registered with
 * TransferManager, the manager calls updateProgress on each throttled update. Cancel or Back
 * cancels every active transfer and closes the dialog. The optional Hide button only closes it,
 * leaving transfers running. Closing unregisters the dialog from the manager and notifies the
 * ProgressCallback.
 */
package app.transfer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Date;
import java.util.List;

import app.backup.BackupTransferTask;
import app.filesystem.TransferProgress;
import app.model2.FileEntry;
import app.model2.LayoutIds2;
import app.model2.ServerConnection;
import app.model2.StringIds;
import app.model2.ViewIds;
import app.store.SyncTask;
import app.util.MediaTypes;

public class TransferProgressDialog {
    public interface ProgressCallback {
        void onDismiss();
    }

    private Context context;
    private ProgressCallback callback;

    private View view;
    /**
     * Null until show builds it and again after dismissDialog; updateProgress does nothing while
     * it is null.
     */
    private AlertDialog dialog;
    private boolean hidePositive;

    public TransferProgressDialog(Context context) {
        this.context = context;
    }

    private void cancelAllAndDismiss() {
        TransferManager.getInstance().cancelAll();
        dismissDialog();
    }

    private void dismissOnly() {
        dismissDialog();
    }

    /**
     * Unregisters from the manager first, so no more updateProgress calls arrive, then notifies
     * the callback and closes. Calling it again repeats only the unregister and the callback,
     * since dialog is already null.
     */
    public void dismissDialog() {
        try {
            TransferManager.getInstance().setProgressDialog(null);
            if (callback != null) {
                callback.onDismiss();
            }
            if (dialog != null) {
                dialog.cancel();
                dialog.dismiss();
            }
            dialog = null;
        } catch (Exception ex) {
            // If closing throws, the exception is logged and dialog keeps its old value.
            MediaTypes.logException(ex);
        }
    }

    public void setCallback(ProgressCallback callback) {
        this.callback = callback;
    }

    public void setHidePositive(boolean hidePositive) {
        this.hidePositive = hidePositive;
    }

    public void show() {
        // The dialog is built only once, and later calls just show it again with the same buttons.
        // hidePositive must therefore be set before the first show.
        if (dialog == null) {
            LayoutInflater inflater = LayoutInflater.from(context);
            view = inflater.inflate(LayoutIds2.transferProgressDialog, null);

            AlertDialog.Builder builder = new AlertDialog.Builder(context)
                    .setTitle(StringIds.transferTitle)
                    .setView(view)
                    .setNegativeButton(StringIds.actionCancel, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int id) {
                            onNegativeClicked(TransferProgressDialog.this);
                        }
                    })
                    .setOnKeyListener(new DialogInterface.OnKeyListener() {
                        @Override
                        public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                            // Back without key repeat acts like Cancel. Returning false leaves the
                            // key unconsumed.
                            if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
                                onNegativeClicked(TransferProgressDialog.this);
                            }
                            return false;
                        }
                    })
                    ;

            if (!hidePositive) {
                builder.setPositiveButton(StringIds.actionHide, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        onPositiveClicked(TransferProgressDialog.this);
                    }
                });
            }
            dialog = builder.create();
            // A touch outside does not close the dialog, so closing it from the dialog itself goes
            // through Cancel, Hide or Back.
            dialog.setCanceledOnTouchOutside(false);
        }

        dialog.show();

        // Add initial progress
        List<TransferItem> activeList = TransferManager.getInstance().getActiveItems();
        // Fills in the first active (Transferring or Waiting) item right away instead of waiting
        // for the next update. With none active, the view keeps its layout defaults.
        if (activeList.size() > 0) {
            TransferItem item = activeList.get(0);
            updateProgress(item);
        }
    }

    static void onNegativeClicked(TransferProgressDialog progressDialog) {
        progressDialog.cancelAllAndDismiss();
    }

    static void onPositiveClicked(TransferProgressDialog progressDialog) {
        progressDialog.dismissOnly();
    }

    public void updateProgress(TransferItem item) {
        // Before show or after dismissal there is no dialog, so updates are ignored.
        if (dialog == null) return;

        TransferProgress task = item.getInfo();

        // Transfer title
        if (item.getState() == TransferItem.TransferState.Waiting) {
            // A Waiting item shows only the waiting text as its title.
            dialog.setTitle(StringIds.stateWaiting);
        } else {
            String label;
            if (item instanceof SyncTask) {
                label = context.getString(StringIds.syncTitle);
            } else if (item instanceof BackupTransferTask) {
                label = context.getString(StringIds.backupTitle);
            } else {
                label = context.getString(StringIds.transferTitle);
            }

            // The file count is appended only when known. Example: a plain transfer with three
            // files gets the transfer title followed by 3 Items.
            if (task.fileCount > 0) {
                label += (" " + task.fileCount + " Items");
            }
            dialog.setTitle(label);
        }

        ServerConnection source = item.getSource();
        // Source and target rows are updated only when the item has them; otherwise they keep
        // their earlier values.
        if (source != null) {
            ImageView sourceIcon = (ImageView) view.findViewById(ViewIds.progressSourceIcon);
            sourceIcon.setImageResource(source.getIconRes());
            TextView sourceName = (TextView) view.findViewById(ViewIds.progressSourceName);
            sourceName.setText(source.getName());
        }

        ServerConnection target = item.getTarget();
        if (target != null) {
            ImageView targetIcon = (ImageView) view.findViewById(ViewIds.progressTargetIcon);
            targetIcon.setImageResource(target.getIconRes());
            TextView targetName = (TextView) view.findViewById(ViewIds.progressTargetName);
            targetName.setText(target.getName());
        }

        // File info
        TextView filenameTxt = (TextView) view.findViewById(ViewIds.progressFileName);
        FileEntry curFile = task.currentFile;
        if (curFile != null) {
            filenameTxt.setText(curFile.getName());
        }

        ProgressBar filenameProg = (ProgressBar) view.findViewById(ViewIds.progressFileBar);
        // A zero total shows 0% instead of dividing by zero. Otherwise, for example, 300 of 1,200
        // bytes gives 25.
        if (task.totalSize == 0) {
            filenameProg.setProgress(0);
        } else {
            filenameProg.setProgress((int) (((double) task.transferredSize) * 100 / task.totalSize));
        }

        TextView sizeTxt = (TextView) view.findViewById(ViewIds.progressTimeText);
        // Same estimate as the list rows: elapsed seconds per transferred byte times remaining
        // bytes. Example: 20 s for 2,000 of 6,000 bytes gives 0.01 × 4,000 = 40 s.
        if (task.startTime > 0 && task.transferredSize > 0) {
            Date curTime = new Date();
            long delta = (curTime.getTime() - task.startTime) / 1000;
            long remain = (task.totalSize - task.transferredSize);
            double progress = delta / ((double) task.transferredSize);
            long remainTime = (long) (progress * remain);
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
            // Speed here is measured per current file and kept in the shared TransferProgress
            // fields; speedName must not be null. When the file changes or no sample exists yet, a
            // new sample starts and no speed is shown this time.
            if (delta > 0 && curFile != null) {
                long speed;
                String curFileName = task.currentFile.getName();
                if (!task.speedName.equals(curFileName) || task.speedTime <= 0 || task.speedBytes <= 0) {
                    // Just set start speed once
                    task.speedTime = curTime.getTime();
                    task.speedBytes = task.currentTransferred;
                    task.speed = 0;
                    task.speedName = curFileName;
                } else {
                    speed = task.speed;
                    // Recomputes at most once per second, or whenever the stored speed is 0, from
                    // the bytes moved since the last sample. Example: 512,000 bytes over 2,000 ms
                    // gives 256,000 bytes per second. Between recomputations the stored speed is
                    // shown.
                    if (curTime.getTime() - task.speedTime >= 1000 || speed <= 0) {
                        long sizeDelta = task.currentTransferred - task.speedBytes;
                        long timeDelta = curTime.getTime() - task.speedTime;
                        if (timeDelta > 0 && sizeDelta > 0) {
                            speed = sizeDelta * 1000 / timeDelta;
                        } else {
                            speed = 0;
                        }
                        task.speed = speed;
                        task.speedTime = curTime.getTime();
                        task.speedBytes = task.currentTransferred;
                        task.speedName = curFileName;
                    }
                    String speedString = MediaTypes.formatSize(speed) + "/s";
                    display += " (" + speedString + " )";
                }
            }
            sizeTxt.setText(display);
        } else {
            sizeTxt.setText(StringIds.timeUnknown);
        }


        TextView progressTxt = (TextView) view.findViewById(ViewIds.progressCountText);
        // The count line is filled only when the file count is known; otherwise the text keeps its
        // previous value.
        if (task.fileCount > 0) {
            // Example: fileCount 5 and fileIndex 2 give 5 - 2 + 1 = 4 remaining.
            String displayText = context.getResources().getString(StringIds.remainingFilesLabel)
                    + " " + (task.fileCount - task.fileIndex + 1);
            if (task.totalSize >= 0) {
                long doneBytes = task.transferredSize;
                long totalBytes = task.totalSize;
                // For two-pass tasks both byte counts are halved for display. Example: 600 of
                // 2,000 recorded shows as 300 of 1,000.
                if (task.twoPass) {
                    doneBytes = doneBytes / 2;
                    totalBytes = totalBytes / 2;
                }
                displayText += (" (" + MediaTypes.formatSize(doneBytes) + "/" + MediaTypes.formatSize(totalBytes) + ")");
            }

            progressTxt.setText(displayText);
        }
    }
}
