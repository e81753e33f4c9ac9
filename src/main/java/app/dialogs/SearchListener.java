/*
 * Adapts a SearchTask to FileSystem.FileCallback for the sub-folder search. Each entry is kept
 * only when matchesQuery returns it, cancellation is read from the task's volatile flag, and
 * non-empty batches go to publishResults.
 */
package app.dialogs;

import java.util.List;

import app.filesystem.FileSystem;
import app.model2.FileEntry;

class SearchListener implements FileSystem.FileCallback
{
      final SearchTask task;
      
      SearchListener(final SearchTask task) {
          this.task = task;
      }
      
      @Override
      public FileEntry resolve(final FileEntry fileEntry) {
          return (FileEntry)this.task.matchesQuery(fileEntry);
      }
      
      @Override
      public boolean isCancelled() {
          return this.task.cancelled;
      }
      
      @Override
      public void onResults(final List list) {
            if (list != null && list.size() > 0) {
              this.task.publishResults(list);
          }
      }
}
