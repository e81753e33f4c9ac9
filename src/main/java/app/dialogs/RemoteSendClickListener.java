package app.dialogs;

import app.fileactions.ActionGridDialog;
import app.files.TaskRunner;
import app.model2.FileEntry;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

/**
 * Like OpenWithClickListener but with no local branch: every protocol goes through the resolve task,
 * and the callback turns on auto upload.
 */
@SuppressWarnings("WeakerAccess")
class RemoteSendClickListener implements View.OnClickListener {
    final FolderListFragment fragment;
    final ActionGridDialog dialog;
    final FileEntry item;

    RemoteSendClickListener(FolderListFragment fragment, ActionGridDialog dialog, FileEntry item) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        List<FileEntry> selectedItems = new ArrayList<>();
        selectedItems.add(this.item);

        // RemoteSendCallback.onComplete hides this again.
        this.fragment.setLoadingVisible(true);
        RemoteSendCallback callback = new RemoteSendCallback(this, selectedItems);
        TaskRunner.executeWithCallback(callback);
    }
}
