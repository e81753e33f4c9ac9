/*
 * Receives search callbacks for the all-folders scope and passes name matching, cancellation
 * checks and each non-empty result batch on to the owning SearchTask, which posts the batch to the
 * list.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.FileItem;
import core.common.files.provider.FileSystem;

import java.util.List;

class AllFoldersResultListener implements FileSystem.SearchListener {

    final SearchTask task;

    AllFoldersResultListener(SearchTask task) {
        this.task = task;
    }

    @Override
    public void onResults(List<FileItem> values) {
        if (values != null && values.size() > 0) {
            task.publishResults(values);
        }
    }

    @Override
    public FileItem filter(FileItem item) {
        return task.matchesQuery(item);
    }

    @Override
    public boolean isCancelled() {
        return task.cancelled;
    }
}
