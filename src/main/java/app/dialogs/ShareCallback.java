package app.dialogs;

import app.files.TaskRunner;
import app.model2.FileEntry;

@SuppressWarnings("WeakerAccess")
class ShareCallback implements TaskRunner.TaskCallback {
    final ShareClickListener listener;

    private FileEntry pendingItem = null;

    ShareCallback(ShareClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        this.listener.fragment.hideLoading();
        if (this.pendingItem != null) {
            // Unlike the send callbacks, this shares the resolved entry's path. A null result
            // shares nothing.
            this.listener.shareFile(this.pendingItem.getNormalizedPath());
        }
    }

    @Override
    public void doWork() {
        this.pendingItem = FolderListFragment.resolveItem(this.listener.fragment, this.listener.item);
    }
}
