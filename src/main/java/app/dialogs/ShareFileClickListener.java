package app.dialogs;

import app.fileactions.ActionGridDialog;
import app.files.TaskRunner;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.model2.StringIds;
import app.util.MediaTypes;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import java.io.File;

@SuppressWarnings("WeakerAccess")
class ShareFileClickListener implements View.OnClickListener {
    final FolderListFragment fragment;
    final ActionGridDialog dialog;
    final FileEntry item;

    ShareFileClickListener(FolderListFragment fragment, ActionGridDialog dialog, FileEntry item) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.item = item;
    }

    /**
     * Shares the file at path through a chooser. A missing file gives the fileNotFound toast, and
     * any exception gives the shareFailed toast.
     */
    void shareFile(String path) {
        try {
            File file = new File(path);
            if (file.exists()) {
                String mimeType = MediaTypes.getMimeType(path);
                // The content URI authority is the package name plus ".provider", e.g.
                // "com.example.app.provider".
                String authority = this.fragment.getActivity().getApplicationContext().getPackageName() + ".provider";
                Uri uri = new Uri.Builder().scheme("content").authority(authority).path(path).build();
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                share.putExtra(Intent.EXTRA_STREAM, uri);
                // The read grant lets the receiving app open the content URI without holding its
                // own permission.
                share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // A plain file URI of the same file goes along as an extra, beside the content
                // URI.
                share.putExtra("EXTRA_PATH", Uri.fromFile(file).toString());
                share.setType(mimeType);
                this.fragment.startActivity(Intent.createChooser(share, this.fragment.getResources().getText(StringIds.shareChooserTitle)));
            } else {
                Toast.makeText(this.fragment.getActivity(), StringIds.fileNotFound, Toast.LENGTH_LONG).show();
            }
        } catch (Exception e) {
            Toast.makeText(this.fragment.getActivity(), StringIds.shareFailed, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();

        // Local entries share their own path directly; others are resolved first, and then the
        // resolved entry's path is shared.
        if (this.fragment.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
            shareFile(this.item.getNormalizedPath());
            return;
        }

        // Non-local — continue with standard flow
        this.fragment.setLoadingVisible(true);
        ShareCallback callback = new ShareCallback(this);
        TaskRunner.executeWithCallback(callback);
    }
}
