/*
 * Background side of the Open With action. doInBackground fetches the tapped item through the
 * folder list. onPostExecute then hides loading and, only when that result is non-null, opens an
 * ItemActionDialog in chooser mode. It matches the Open task apart from the setUseChooser call.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.core.FileMetadata;
import lib.files.core.util.TaskRunner;

import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;

import java.util.List;

class FolderListFragment$OpenWithClickListener$DownloadTask implements TaskRunner.Task {
    final FolderListFragment$OpenWithClickListener outer;
    final List items;
    private FileMetadata pendingItem;

    FolderListFragment$OpenWithClickListener$DownloadTask(FolderListFragment$OpenWithClickListener outer, List items) {
        this.outer = outer;
        this.items = items;
        this.pendingItem = null;
    }

    @Override
    public void onPostExecute() {
        this.outer.folderList.hideLoading();
        if (this.pendingItem != null) {
            ItemActionDialog dialog = new ItemActionDialog(this.outer.folderList, this.outer.folderList.serverInfo, this.outer.folderList.currentFolder, this.items);
            dialog.setUseChooser(true);
            // The dialog opens on outer.item, not on pendingItem; the fetched value only decides
            // whether the dialog appears.
            dialog.open(this.outer.item);
        }

    }

    @Override
    public void doInBackground() {
        this.pendingItem = FolderListFragment.access$42700(this.outer.folderList, this.outer.item);
    }
}
