/*
 * Shows the name-clash dialog for one ConflictItem of a TransferTask when its onDone runs. It
 * inflates the conflict layout, fills the message with the source file name and the file-exists
 * text, and offers Override and Skip buttons. Both buttons get this task and the apply-to-all
 * checkbox, so their listeners can record the choice on the item and report it to the transfer's
 * conflictCallback.
 */
package app.transfer;

import app.files.TaskRunner;

import android.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.TextView;

import app.model2.LayoutIds2;
import app.model2.StringIds;
import app.model2.ViewIds;

class ConflictDialogTask implements TaskRunner.Listener {
    final TransferTask transferTask;
    final ConflictItem conflict;

    ConflictDialogTask(TransferTask transferTask, ConflictItem conflict) {
        this.transferTask = transferTask;
        this.conflict = conflict;
    }

    @Override
    public void onDone() {
        View dialogLayout = LayoutInflater.from(transferTask.getContext()).inflate(LayoutIds2.conflictDialog, null);

        CheckBox checkBox = (CheckBox) dialogLayout.findViewById(ViewIds.applyToAllCheckBox);
        TextView label = (TextView) dialogLayout.findViewById(ViewIds.conflictMessageText);
        // With no source file, the label keeps whatever text the layout gives it.
        if (conflict.sourceFile != null) {
            String tip2 = transferTask.getContext().getResources().getString(StringIds.fileExistsMessage);
            StringBuilder sb = new StringBuilder(200);

            sb.append("\"");
            sb.append(conflict.sourceFile.getName());
            sb.append("\" ");
            sb.append(tip2);

            label.setText(sb.toString());
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(transferTask.getContext());


        builder.setTitle(StringIds.conflictTitle)
                .setView(dialogLayout)
                .setPositiveButton(StringIds.overrideButton, new OverrideClickListener(this, checkBox))
                .setNegativeButton(StringIds.skipButton, new SkipClickListener(this, checkBox))
                .create().show();
    }
}
