/*
 * Main-thread task that adds one batch of search results to the fragment's list and redraws it.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.util.ThreadUtils;

import java.util.List;

class AdapterUpdateCallback implements ThreadUtils.MainThreadTask {

    final SearchTask task;
    final List results;

    AdapterUpdateCallback(SearchTask task, List results) {
        this.task = task;
        this.results = results;
    }

    @Override
    public void run() {
        // Appends rather than replaces, so batches accumulate until startSearch clears the list.
        task.fragment.adapter.addItems(results);
        task.fragment.adapter.notifyDataSetChanged();
    }
}
