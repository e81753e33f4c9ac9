/*
 * Main-thread task that hides the fragment's search progress bar when a SearchTask finishes its
 * run.
 */
package com.alrinex.fileexplorer.ui;

import core.common.files.util.ThreadUtils;

class ProgressHideCallback implements ThreadUtils.MainThreadTask {

    final SearchTask task;

    ProgressHideCallback(SearchTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.fragment.hideProgressIndicator();
    }
}
