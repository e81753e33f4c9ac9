/*
 * Handles the Open With popup entry. It dismisses the menu and runs the background task on a
 * one-item list whatever the protocol, so unlike Open and Share, local files take this path too.
 * The chooser dialog opens only from that task's onPostExecute.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.core.FileMetadata;
import lib.files.core.util.TaskRunner;

import android.view.View;

import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment;

import java.util.ArrayList;
import java.util.List;

class FolderListFragment$OpenWithClickListener implements View.OnClickListener {
    final FolderListFragment folderList;
    final PopupMenuFragment menu;
    final FileMetadata item;

    FolderListFragment$OpenWithClickListener(FolderListFragment folderList, PopupMenuFragment menu, FileMetadata item) {
        this.folderList = folderList;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.menu.dismiss();
        List items = new ArrayList();
        items.add(this.item);
        FolderListFragment.access$43500(this.folderList, true);
        TaskRunner.execute(new FolderListFragment$OpenWithClickListener$DownloadTask(this, items));
    }
}
