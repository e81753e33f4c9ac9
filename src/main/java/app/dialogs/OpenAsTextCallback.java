package app.dialogs;

import app.files.TaskRunner;
import app.model2.FileEntry;

/**
 * doWork downloads the entry into the cache, and onComplete opens the editor on it.
 */
@SuppressWarnings("WeakerAccess")
class OpenAsTextCallback implements TaskRunner.TaskCallback {
    final OpenAsTextClickListener listener;

    private FileEntry pendingItem = null;

    OpenAsTextCallback(OpenAsTextClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onComplete() {
        this.listener.fragment.hideLoading();
        // A null result (failed or cancelled download) opens nothing.
        if (this.pendingItem != null) {
            this.listener.openTextEditor();
        }
    }

    @Override
    public void doWork() {
        this.pendingItem = this.listener.fragment.resolveFile(this.listener.item);
    }
}
