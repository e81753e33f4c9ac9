package app.dialogs;

import app.editor.TextEditorDialog;
import app.fileactions.ActionGridDialog;
import app.files.TaskRunner;
import app.model2.FileEntry;
import app.model2.ProtocolType;

import android.view.View;

/**
 * Opens the entry in the text editor whatever its type. The editor reads local and media-store
 * files in place and remote files from their cache copy, so remote entries are downloaded into
 * the cache first; OpenAsTextCallback opens the editor once that finishes.
 */
@SuppressWarnings("WeakerAccess")
class OpenAsTextClickListener implements View.OnClickListener {
    final FolderListFragment fragment;
    final ActionGridDialog dialog;
    final FileEntry item;

    OpenAsTextClickListener(FolderListFragment fragment, ActionGridDialog dialog, FileEntry item) {
        this.fragment = fragment;
        this.dialog = dialog;
        this.item = item;
    }

    /**
     * Shows the editor for item under the tag FileActions uses for the text reader.
     */
    void openTextEditor() {
        TextEditorDialog editor = new TextEditorDialog();
        editor.setServer(this.fragment.serverInfo);
        editor.setMetadata(this.item);
        editor.setFolderMetadata(this.fragment.currentFolder);
        editor.show(this.fragment.getParentFragmentManager(), "TextReaderFragment");
    }

    @Override
    public void onClick(View view) {
        this.dialog.dismiss();

        ProtocolType type = this.fragment.serverInfo.getProtocolType();
        if (type == ProtocolType.ProtocolTypeLocal || type == ProtocolType.ProtocolTypeMediaStore) {
            openTextEditor();
            return;
        }

        this.fragment.setLoadingVisible(true);
        OpenAsTextCallback callback = new OpenAsTextCallback(this);
        TaskRunner.executeWithCallback(callback);
    }
}
