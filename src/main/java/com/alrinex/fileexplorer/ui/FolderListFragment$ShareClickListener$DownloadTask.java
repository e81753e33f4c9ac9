/*
 * Fetches the tapped item in the background for the Share action, then hides loading and passes
 * the path of the returned metadata to ShareClickListener.shareFile; a null result ends with no
 * share and no message.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.core.FileMetadata;
import lib.files.core.util.TaskRunner;

class FolderListFragment$ShareClickListener$DownloadTask implements TaskRunner.Task {
    final FolderListFragment$ShareClickListener outer;
    private FileMetadata pendingItem;

    FolderListFragment$ShareClickListener$DownloadTask(FolderListFragment$ShareClickListener outer) {
        this.outer = outer;
        this.pendingItem = null;
    }

    @Override
    public void onPostExecute() {
        this.outer.folderList.hideLoading();
        FileMetadata downloaded = this.pendingItem;
        if (downloaded != null) {
            this.outer.shareFile(downloaded.getPath());
        }

    }

    @Override
    public void doInBackground() {
        this.pendingItem = FolderListFragment.access$42700(this.outer.folderList, this.outer.item);
    }
}
