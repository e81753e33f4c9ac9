/*
 * Receives a downloaded FileEntry as a plain Object. Only when that entry is non-null and its
 * normalized path exists on disk does it open the held ShareClickListener's own entry externally.
 * It does this through FileActions, built from the listener's fragment and that fragment's server
 * connection; otherwise nothing happens.
 */
package app.dialogs;

import java.io.File;

import app.fileactions.FileActions;
import app.model2.FileEntry;
import app.util.ResultCallback;

class DownloadCallback implements ResultCallback
{
      final ShareClickListener listener;
      
      DownloadCallback(final ShareClickListener listener) {
          this.listener = listener;
      }
      
      @Override
      public void onResult(final Object o) {
            final FileEntry entry = (FileEntry)o;
            if (entry != null && new File(entry.getNormalizedPath()).exists()) {
            final FileActions fileActions = new FileActions(listener.fragment, listener.fragment.serverInfo, listener.entry.getParent(), null);
          fileActions.openExternally(listener.entry);
            }
      }
}
