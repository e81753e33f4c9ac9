/*
 * Runs one search on an executor thread, chosen by scope. The this-folder scope filters the
 * fragment's current file list in memory. The sub-folder and all-folders scopes ask the fragment's
 * file system to search from the root file or from the root folder through a listener. Matches
 * reach the adapter through main-thread tasks, and every run that is not cancelled at its start
 * ends by hiding the progress bar. The cancelled flag is volatile because SearchFragment sets it
 * on the main thread while the worker and listeners read it.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.FileItem;
import core.common.files.ProtocolType;
import core.common.files.provider.ResultHolder;
import core.common.files.util.ThreadUtils;
import core.common.util.CancellableTask;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

class SearchTask implements CancellableTask {

    final SearchFragment fragment;
    final SearchFragment.SearchScope scope;
    volatile boolean cancelled;
    /**
     * A fresh set for each task, handed to the file-system search along with the query and
     * listener.
     */
    private Set<String> visitedPaths;

    SearchTask(SearchFragment fragment, SearchFragment.SearchScope scope) {
        this.fragment = fragment; this.scope = scope;
        this.cancelled = false;
        this.visitedPaths = new HashSet<>();
    }

    final void publishResults(List<FileItem> results) {
        if (results.size() > 0) {
            ThreadUtils.runOnMainThread(new AdapterUpdateCallback(this, results));
        }
    }

    @Override
    public void run() {

        List<FileItem> results = null;
        if (this.cancelled) {
            return;
        }
        // For OneDrive, Google Drive and Box locations nothing is searched in this scope, and the
        // run only hides the progress bar.
        if (scope ==  SearchFragment.SearchScope.SearchSubFolders) {
            if (fragment.location.getProtocolType() != ProtocolType.ProtocolTypeOneDrive &&
                    fragment.location.getProtocolType() != ProtocolType.ProtocolTypeGoogleDrive &&
                    fragment.location.getProtocolType() != ProtocolType.ProtocolTypeBox) {
                fragment.searchEngine.search(fragment.rootFile, fragment.query, this.visitedPaths, new SubFolderResultListener(this));
            }
        } else if (scope == SearchFragment.SearchScope.SearchAllFolders) {

            // A null holder or a null value means there is no root folder, so nothing is searched.
            ResultHolder result = fragment.searchEngine.getRootFolder();
            if (result != null && result.value != null) {
                fragment.searchEngine.search((FileItem) result.value, fragment.query, this.visitedPaths, new AllFoldersResultListener(this));
            }

        } else {

            results = filterFiles(fragment.files);
            if (results.size() > 0) {
                publishResults(results);
            }
        }

        // hide the progress bar as we're done searching
        ThreadUtils.runOnMainThread(new ProgressHideCallback(this));
    }

    @Override
    public void cancel() {
        this.cancelled = true;
    }

    FileItem matchesQuery(FileItem item) {
        String displayName = item.getName();

        FileItem match = null;
        // fragment.query is already lower-cased, so this is a case-insensitive substring test: the
        // query "rep" matches "Report.PDF".
        if (displayName != null && displayName.toLowerCase().contains(fragment.query)) {
            match = item;
        }
        return match;
    }

    private List<FileItem> filterFiles(List<FileItem> files) {
        List<FileItem> output = new ArrayList<>();
        for (FileItem file: files) {
            FileItem match = matchesQuery(file);
            if (match != null) {
                output.add(match);
            }
        }

        return output;
    }
}
