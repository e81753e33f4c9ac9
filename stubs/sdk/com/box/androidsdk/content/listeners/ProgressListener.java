// Stand-in for the Box Android SDK: only the members this project calls, written from its callers.
package com.box.androidsdk.content.listeners;

public interface ProgressListener {
    void onProgressChanged(long numBytes, long totalBytes);
}
