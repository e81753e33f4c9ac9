/*
 * Receives a progress count out of a total while copyFile or moveFileWithListener runs.
 */
package app.filesystem;

public interface ProgressListener2 {
    void onProgress(long progress, long total);
}
