/*
 * Background callback for OpenWithClickListener on non-local protocols. doWork resolves the
 * listener's entry through the fragment into pendingItem. onComplete hides the loading indicator
 * and opens the item externally when resolution produced an entry.
 */
package app.dialogs;

import app.fileactions.FileActions;
import app.files.TaskRunner;
import app.model2.FileEntry;

import java.util.List;

@SuppressWarnings("WeakerAccess")
class SendCallback implements TaskRunner.TaskCallback {
    final OpenWithClickListener listener;

    final List<FileEntry> selectedItems;

    private FileEntry pendingItem = null;

    SendCallback(OpenWithClickListener listener, List<FileEntry> list) {
        this.listener = listener;
        this.selectedItems = list;
    }

    @Override
    public void onComplete() {
        this.listener.fragment.hideLoading();
        // If resolveFile returned null, only the loading indicator is hidden and nothing opens.
        if (this.pendingItem != null) {
            FileActions actions = new FileActions(this.listener.fragment, this.listener.fragment.serverInfo, this.listener.fragment.currentFolder, this.selectedItems);
            // The resolved entry only decides whether to open; what gets opened is the listener's
            // original item.
            actions.openExternally(this.listener.item);
        }
    }

    @Override
    public void doWork() {
        this.pendingItem = this.listener.fragment.resolveFile(this.listener.item);
    }
}
