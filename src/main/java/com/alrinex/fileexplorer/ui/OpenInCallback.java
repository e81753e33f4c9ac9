/*
 * Runs after a remote file has been copied into the local cache for "Open in". If the result is a
 * FileItem whose path exists on the device, it opens an action dialog for the listener's item in
 * the listener's fragment and location.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.FileItem;
import core.common.util.ResultCallback;

import com.alrinex.fileexplorer.ui.widget.ItemActionDialog;

import java.io.File;

class OpenInCallback implements ResultCallback {

    final OpenInClickListener listener;

    OpenInCallback(OpenInClickListener openInClickListener) {
        listener = openInClickListener;
    }

    @Override
    public void onResult(Object value) {
        // The value is the cached FileItem that SearchFragment.downloadFile hands to its callback.
        FileItem file = (FileItem) value;
        if (file != null) {
            File shareFile = new File(file.getPath());
            if (shareFile.exists()) {
                ItemActionDialog actionDialog = new ItemActionDialog(listener.fragment, listener.fragment.location, listener.item.getParent(), null);
                actionDialog.openIn(listener.item);
            }
        }
    }
}
