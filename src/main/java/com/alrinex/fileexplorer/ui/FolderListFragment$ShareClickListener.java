/*
 * Shares one file through the system share chooser. Local items are shared by their own path at
 * once. Items on any other protocol are first fetched by DownloadTask, which calls shareFile with
 * the path of the item it gets back. shareFile builds a content URI from the app's provider
 * authority and the raw path.
 */
package com.alrinex.fileexplorer.ui;

import lib.files.core.FileMetadata;
import lib.files.core.ProtocolType;
import lib.files.core.R;
import lib.files.core.util.TaskRunner;
import lib.files.media.MimeTypes;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.alrinex.fileexplorer.ui.widget.PopupMenuFragment;

import java.io.File;

class FolderListFragment$ShareClickListener implements View.OnClickListener {
    final FolderListFragment folderList;
    final PopupMenuFragment menu;
    final FileMetadata item;

    FolderListFragment$ShareClickListener(FolderListFragment folderList, PopupMenuFragment menu, FileMetadata item) {
        this.folderList = folderList;
        this.menu = menu;
        this.item = item;
    }

    @Override
    public void onClick(View view) {
        this.menu.dismiss();
        if (this.folderList.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            this.shareFile(this.item.getPath());
        } else {
            FolderListFragment.access$43500(this.folderList, true);
            TaskRunner.execute(new FolderListFragment$ShareClickListener$DownloadTask(this));
        }

    }

    /**
     * A missing file shows err_no_file. Any exception thrown while building or starting the
     * intent, including a failed chooser launch or a detached fragment, is reported as err_no_app
     * instead.
     */
    final void shareFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                String mimeType = MimeTypes.getMimeType(path);
                String packageName = this.folderList.getActivity().getApplicationContext().getPackageName();
                StringBuilder builder = new StringBuilder();
                builder.append(packageName);
                builder.append(".provider");
                String authority = builder.toString();
                // Example: package a.b and path /data/x.txt give scheme content, authority
                // a.b.provider and path /data/x.txt; the filesystem path is used unchanged as the
                // URI path.
                Uri uri = (new Uri.Builder()).scheme("content").authority(authority).path(path).build();
                Intent intent = new Intent();
                intent.setAction("android.intent.action.SEND");
                intent.putExtra("android.intent.extra.STREAM", uri);
                intent.addFlags(1);
                // EXTRA_PATH carries a file-scheme URI string for the same file, next to the
                // content URI in the stream extra.
                intent.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());
                intent.setType(mimeType);
                this.folderList.startActivity(Intent.createChooser(intent, this.folderList.getResources().getText(R.string.menu_share)));
            } else {
                Toast.makeText(this.folderList.getActivity(), R.string.err_no_file, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this.folderList.getActivity(), R.string.err_no_app, Toast.LENGTH_LONG).show();
        }

    }
}
