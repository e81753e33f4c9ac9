/*
 * Runs one search pass on the dialog's executor, choosing the source by scope. The this-folder
 * scope filters the dialog's currentItems in memory. The sub-folder and all-folders scopes call
 * the provider's searchFiles with a listener that filters entries and forwards batches. Matches
 * reach the adapter through UpdateResultsTask, and a completed pass posts HideProgressTask.
 */
package app.dialogs;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import app.dialogs.SearchDialogFragment.SearchScope;
import app.files.TaskRunner;
import app.filesystem.FileSystem;
import app.filesystem.OperationResult;
import app.model2.FileEntry;
import app.model2.ProtocolType;
import app.util.Task;

class SearchTask implements Task
{
      /**
       * Written by execute on the UI side and read by the worker and the listeners, hence
       * volatile.
       */
      volatile boolean cancelled;
      final SearchScope scope;
      /**
       * Created fresh for each task and passed to every searchFiles call this task makes.
       */
      private Set searchedPaths;
      final SearchDialogFragment fragment;
      
      SearchTask(final SearchDialogFragment fragment, final SearchScope scope) {
          this.fragment = fragment;
          this.scope = scope;
          this.cancelled = false;
          this.searchedPaths = new HashSet();
      }
      
      private List filterItems(final List list) {
          final List<FileEntry> list2 = new ArrayList<FileEntry>();
          for (final FileEntry entry : (List<FileEntry>) list) {
              final FileEntry matches = this.matchesQuery(entry);
              if (matches != null) {
                  list2.add(matches);
              }
          }
          return list2;
      }
      
      /**
       * Returns the entry itself on a match and null otherwise; entries with a null name never
       * match.
       */
      FileEntry matchesQuery(final FileEntry fileEntry) {
          final String name = fileEntry.getName();
            if (name != null && name.toLowerCase().contains((CharSequence)this.fragment.searchQuery)) {
              return fileEntry;
          }
          return null;
      }
      
      /**
       * Each non-empty batch becomes one UpdateResultsTask, so results appear incrementally.
       */
      void publishResults(final List list) {
          if (list.size() > 0) {
              TaskRunner.executeSimple(new UpdateResultsTask(this, list));
          }
      }
      
      @Override
      public void execute() {
          this.cancelled = true;
      }
      
      @Override
      public void run() {
          // A search cancelled before it started returns without hiding the progress bar.
          if (this.cancelled) {
              return;
          }
          if (this.scope == SearchScope.SearchSubFolders) {
              // cloud storages are not searched through sub folders
              if (this.fragment.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeOneDrive && this.fragment.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeGoogleDrive && this.fragment.serverInfo.getProtocolType()
          != ProtocolType.ProtocolTypeBox && this.fragment.serverInfo.getProtocolType() != ProtocolType.ProtocolTypeDropbox) {
                  this.fragment.searcher.searchFiles(this.fragment.currentFolder, this.fragment.searchQuery, this.searchedPaths, (FileSystem.FileCallback)new SearchListener(this));
              }
          }
          else if (this.scope == SearchScope.SearchAllFolders) {
              // All-folders starts from the provider's root; a null result or null data runs no
              // search.
              final OperationResult root = this.fragment.searcher.getRoot();
              if (root != null && root.data != null) {
                  this.fragment.searcher.searchFiles((FileEntry)root.data, this.fragment.searchQuery, this.searchedPaths, (FileSystem.FileCallback)new SearchAllListener(this));
              }
          }
          else {
              final List filterItems = this.filterItems(this.fragment.currentItems);
              if (filterItems.size() > 0) {
                  this.publishResults(filterItems);
              }
          }
          // Reached after any scope, even when nothing was searched or matched.
          TaskRunner.executeSimple((TaskRunner.Listener)new HideProgressTask(this));
      }
}
