/*
 * Handles a tap on the share action in the search dialog. The action grid is dismissed first.
 * Local entries are opened externally at once. Entries on other protocols go to the fragment's
 * downloadFile with a DownloadCallback bound to this listener.
 */
package app.dialogs;

import android.view.View;

import java.util.ArrayList;

import app.fileactions.ActionGridDialog;
import app.fileactions.FileActions;
import app.model2.FileEntry;
import app.model2.ProtocolType;

class ShareClickListener implements View.OnClickListener
{
      final ActionGridDialog actionGrid;
      final FileEntry entry;
      final SearchDialogFragment fragment;
      
      ShareClickListener(final SearchDialogFragment fragment, final ActionGridDialog actionGrid, final FileEntry entry) {
          this.fragment = fragment;
          this.actionGrid = actionGrid;
          this.entry = entry;
      }
      
      @Override
      public void onClick(final View view) {
            this.actionGrid.dismiss();
            final ArrayList<FileEntry> list = new ArrayList();
          list.add(this.entry);
            if (this.fragment.serverInfo.getProtocolType() == ProtocolType.ProtocolTypeLocal) {
              // Unlike the other listeners, FileActions here takes the entry's own parent folder
              // rather than a current folder, and a null selection list.
              final FileActions fileActions = new FileActions(this.fragment, this.fragment.serverInfo, this.entry.getParent(), null);
              fileActions.openExternally(this.entry);
            }
          else {
              this.fragment.downloadFile(this.entry, new DownloadCallback(this));
          }
      }
}
