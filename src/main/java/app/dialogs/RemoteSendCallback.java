/*
 * Background callback for RemoteSendClickListener. doWork resolves the listener's entry through
 * the fragment and stores it in pendingItem. onComplete hides the loading indicator and, if an
 * entry came back, opens the listener's original item externally with auto upload turned on.
 */
package app.dialogs;

import app.fileactions.FileActions;
import app.files.TaskRunner;
import app.model2.FileEntry;

import java.util.List;

@SuppressWarnings("WeakerAccess")
class RemoteSendCallback implements TaskRunner.TaskCallback {
    final RemoteSendClickListener listener;

    final List<FileEntry> selectedItems;

    /**
     * Written by doWork and read by onComplete, so it only means something after doWork has run.
     */
    private FileEntry pendingItem = null;

    RemoteSendCallback(RemoteSendClickListener listener, List<FileEntry> list) {
        this.listener = listener;
        this.selectedItems = list;
    }

    @Override
    public void onComplete() {
        this.listener.fragment.hideLoading();
        // A null result from resolveFile means nothing opens; the indicator is still hidden.
        if (this.pendingItem != null) {
            FileActions actions = new FileActions(this.listener.fragment, this.listener.fragment.serverInfo, this.listener.fragment.currentFolder, this.selectedItems);
            actions.setAutoUpload(true);
            actions.openExternally(this.listener.item);
        }
    }

    @Override
    public void doWork() {
        this.pendingItem = this.listener.fragment.resolveFile(this.listener.item);
    }
}
