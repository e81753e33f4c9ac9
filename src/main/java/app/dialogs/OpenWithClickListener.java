/*
 * Handles a tap on the open-with action for one entry. The action grid is dismissed first. Local
 * entries are opened externally right away. For any other protocol, the loading indicator is shown
 * and SendCallback runs through TaskRunner, resolving the entry before opening it.
 */
package app.dialogs;

import app.fileactions.ActionGridDialog;
import app.fileactions.FileActions;
import app.files.TaskRunner;
import app.model2.FileEntry;
import app.model2.ProtocolType;

import android.view.View;

import java.util.ArrayList;
import java.util.List;

@SuppressWarnings("WeakerAccess")
class OpenWithClickListener implements View.OnClickListener {
    final FolderListFragment fragment;
    final ActionGridDialog dialog;
    final FileEntry item;

    OpenWithClickListener(FolderListFragment fragment, ActionGridDialog dialog, FileEntry item) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();
        List<FileEntry> selectedItems = new ArrayList<>();
        selectedItems.add(this.item);

        // Local files need no resolve step, so FileActions is built from the fragment's current
        // folder and the one-item list and used at once.
        if (this.fragment.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            FileActions actions = new FileActions(this.fragment, this.fragment.serverInfo, this.fragment.currentFolder, selectedItems);
            actions.openExternally(this.item);
            return;
        }

        // Non-local — continue with standard flow
        this.fragment.setLoadingVisible(true);
        SendCallback callback = new SendCallback(this, selectedItems);
        TaskRunner.executeWithCallback(callback);
    }
}
