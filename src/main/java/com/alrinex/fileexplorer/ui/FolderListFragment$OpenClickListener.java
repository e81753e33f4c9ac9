/*
 * Handles the Open popup entry: it dismisses the menu and wraps the tapped item in a one-element
 * list. For local servers it opens an ItemActionDialog at once. Every other protocol goes through
 * DownloadTask, which opens the same dialog only after its background step returns a non-null
 * item.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.core.FileMetadata;
import lib.files.core.ProtocolType;
import lib.files.core.util.TaskRunner;

import android.view.View;

import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;
import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment;

import java.util.ArrayList;
import java.util.List;

class FolderListFragment$OpenClickListener implements View.OnClickListener {
    final FolderListFragment folderList;
    final PopupMenuFragment menu;
    final FileMetadata item;

    FolderListFragment$OpenClickListener(FolderListFragment folderList, PopupMenuFragment menu, FileMetadata item) {
        this.folderList = folderList;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.menu.dismiss();
        List items = new ArrayList();
        items.add(this.item);
        if (this.folderList.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            new ItemActionDialog(this.folderList, this.folderList.serverInfo, this.folderList.currentFolder, items).open(this.item);
        } else {
            // Remote items are prepared in the background before the dialog opens
            FolderListFragment.access$43500(this.folderList, true);
            // The task gets the same list built above, so the dialog it opens later sees exactly
            // the items gathered on this click.
            TaskRunner.execute(new FolderListFragment$OpenClickListener$DownloadTask(this, items));
        }

    }
}
