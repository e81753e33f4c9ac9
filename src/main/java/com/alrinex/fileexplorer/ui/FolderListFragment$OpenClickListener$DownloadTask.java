/*
 * Fetches the item behind the Open menu action off the click path. Once that result comes back
 * non-null, it opens an ItemActionDialog on the original item and the one-item list; a null result
 * only hides loading.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.core.FileMetadata;
import lib.files.core.util.TaskRunner;

import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;

import java.util.List;

class FolderListFragment$OpenClickListener$DownloadTask implements TaskRunner.Task {
    final FolderListFragment$OpenClickListener outer;
    final List items;
    private FileMetadata pendingItem;

    FolderListFragment$OpenClickListener$DownloadTask(FolderListFragment$OpenClickListener outer, List items) {
        this.outer = outer;
        this.items = items;
        this.pendingItem = null;
    }

    @Override
    public void onPostExecute() {
        this.outer.folderList.hideLoading();
        if (this.pendingItem != null) {
            new ItemActionDialog(this.outer.folderList, this.outer.folderList.serverInfo, this.outer.folderList.currentFolder, this.items).open(this.outer.item);
        }

    }

    @Override
    public void doInBackground() {
        // This value only gates the dialog, because onPostExecute opens it on outer.item; the code
        // relies on TaskRunner calling this before onPostExecute.
        this.pendingItem = FolderListFragment.access$42700(this.outer.folderList, this.outer.item);
    }
}
