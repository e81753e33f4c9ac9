/*
 * Resolves the listener's entry in doWork, then in onComplete hides the loading indicator and,
 * when an entry came back, passes its normalized path to the listener's shareFile.
 */
package app.dialogs;

import app.files.TaskRunner;
import app.model2.FileEntry;

@SuppressWarnings("WeakerAccess")
class ShareCallback implements TaskRunner.TaskCallback {
    final ShareFileClickListener listener;

    private FileEntry pendingItem = null;

    ShareCallback(ShareFileClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        this.listener.fragment.hideLoading();
        if (this.pendingItem != null) {
            this.listener.shareFile(this.pendingItem.getNormalizedPath());
        }
    }

    @Override
    public void doWork() {
        this.pendingItem = this.listener.fragment.resolveFile(this.listener.item);
    }
}
