/*
 * Hides the search dialog's progress bar; SearchTask.run posts it through TaskRunner.executeSimple
 * once a search pass ends.
 */
package app.dialogs;

import app.files.TaskRunner;

class HideProgressTask implements TaskRunner.Listener
{
      final SearchTask task;
      
      HideProgressTask(final SearchTask task) {
          this.task = task;
      }
      
      @Override
      public void onDone() {
          this.task.fragment.hideProgress();
      }
}
