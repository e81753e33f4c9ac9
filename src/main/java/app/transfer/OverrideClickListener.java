/*
 * Positive-button handler of the conflict dialog. It marks the conflict as Override and, when the
 * transfer has a conflictCallback, sends it a map with keys ApplyToAll (the checkbox state) and
 * ConflictType.
 */
package app.transfer;

import android.content.DialogInterface;
import android.widget.CheckBox;

import java.util.HashMap;
import java.util.Map;

class OverrideClickListener implements DialogInterface.OnClickListener {
    final ConflictDialogTask dialogTask;
    final CheckBox checkBox;

    OverrideClickListener(ConflictDialogTask dialogTask, CheckBox checkBox) {
        this.dialogTask = dialogTask;
        this.checkBox = checkBox;
    }

    @Override
    public void onClick(DialogInterface p1, int p2) {
        ConflictItem.ConflictAction resolveMethod = ConflictItem.ConflictAction.Override;
        // The action is set on the item itself before the callback, so it holds even when no
        // callback exists.
        dialogTask.conflict.action = resolveMethod;

        if (dialogTask.transferTask.conflictCallback != null) {
            Map<String, Object> vals = new HashMap<>();
            vals.put("ApplyToAll", checkBox.isChecked());
            vals.put("ConflictType", resolveMethod);

            dialogTask.transferTask.conflictCallback.onResult(vals);
        }
    }
}
