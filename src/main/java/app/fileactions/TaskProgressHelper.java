package app.fileactions;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;

import app.filesystem.TransferProgress;
import app.model2.StringIds;
import app.transfer.TransferItem;
import app.util.MediaTypes;

/**
 * Progress of one transfer task, shown while a remote file downloads to the cache before it is
 * opened. The caller attaches the task, shows the helper, forwards the task's updates and
 * dismisses it when the task ends. Cancel cancels the attached task.
 */
public class TaskProgressHelper {
    private Context context;
    private TransferItem task;
    private ProgressDialog dialog;

    public TaskProgressHelper(Context context) {
        this.context = context;
    }

    public void attachTask(TransferItem task) {
        this.task = task;
    }

    public void show() {
        if (dialog == null) {
            dialog = new ProgressDialog(context);
            dialog.setTitle(StringIds.download);
            dialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            dialog.setMax(100);
            dialog.setCanceledOnTouchOutside(false);
            dialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getString(StringIds.cancel),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface d, int which) {
                            if (task != null) {
                                task.cancel();
                            }
                            dismiss();
                        }
                    });
        }
        dialog.show();
        if (task != null) {
            updateItem(task);
        }
    }

    /**
     * Shows the current file name and the transferred share of the total size. Does nothing
     * before show or after dismiss.
     */
    public void updateItem(TransferItem item) {
        if (dialog == null) {
            return;
        }
        TransferProgress info = item.getInfo();
        if (info == null) {
            return;
        }
        if (info.currentFile != null) {
            dialog.setMessage(info.currentFile.getName());
        }
        if (info.totalSize > 0) {
            dialog.setProgress((int) (info.transferredSize * 100 / info.totalSize));
        }
    }

    public void dismiss() {
        try {
            if (dialog != null) {
                dialog.dismiss();
            }
        } catch (Exception ex) {
            MediaTypes.logException(ex);
        }
        dialog = null;
    }
}
