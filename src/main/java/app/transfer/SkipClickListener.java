/*
 * Negative-button handler of the conflict dialog. It records Skip on the conflict and, if the
 * transfer has a conflictCallback, passes it a map holding ApplyToAll from the checkbox and
 * ConflictType Skip.
 */
package app.transfer;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

class SkipClickListener implements DialogInterface.OnClickListener {
    final ConflictDialogTask dialogTask;
    final CheckBox checkBox;

    SkipClickListener(ConflictDialogTask dialogTask, CheckBox checkBox) {
        this.dialogTask = dialogTask;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface p1, int p2) {
        ConflictItem.ConflictAction resolveMethod = ConflictItem.ConflictAction.Skip;
        dialogTask.conflict.action = resolveMethod;

        // The map uses the same keys that the transfer's callback reads back.
        if (dialogTask.transferTask.conflictCallback != null) {
            Map vals = new HashMap();
            vals.put("ApplyToAll", checkBox.isChecked());
            vals.put("ConflictType", resolveMethod);

            dialogTask.transferTask.conflictCallback.onResult(vals);
        }
    }
}
