/*
 * Handles the "Open in" popup entry for one search result. It first closes the menu. Local items
 * then open directly in an action dialog. Items on any other protocol are downloaded through
 * SearchFragment.downloadFile, and OpenInCallback continues once the cached copy exists.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.FileItem;
import core.common.files.ProtocolType;

import android.view.View;

import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;
import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment;

import java.util.ArrayList;
import java.util.List;

class OpenInClickListener implements View.OnClickListener {

    final SearchFragment fragment;
    final PopupMenuFragment menu;
    final FileItem item;

    OpenInClickListener(SearchFragment fragment, PopupMenuFragment menu, FileItem item) {
        this.fragment = fragment;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View v) {
        menu.dismiss();
        List<FileItem> items = new ArrayList<>();
        items.add(item);
        // Local files can be opened where they are, while remote files need a local copy first.
        if (fragment.location.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            ItemActionDialog actionDialog = new ItemActionDialog(fragment, fragment.location, item.getParent(), null);
            actionDialog.openIn(item);
        } else {
            fragment.downloadFile(item, new OpenInCallback(this));
        }
    }
}
