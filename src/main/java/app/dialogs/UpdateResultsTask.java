/*
 * Appends one batch of search results to the dialog's adapter and redraws the list.
 * SearchTask.publishResults schedules one instance per non-empty batch.
 */
package app.dialogs;

import java.util.List;

import app.files.TaskRunner;

class UpdateResultsTask implements TaskRunner.Listener
{
      final List results;
      final SearchTask task;
      
      UpdateResultsTask(final SearchTask task, final List results) {
          this.task = task;
          this.results = results;
      }
      
      @Override
      public void onDone() {
          this.task.fragment.adapter.addItems(this.results);
          this.task.fragment.adapter.notifyDataSetChanged();
      }
}
