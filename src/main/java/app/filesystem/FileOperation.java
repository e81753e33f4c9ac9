/*
 * Base for the handler a FileSystem takes through setHandler: execute receives an outcome status
 * and data, and onPrepare, empty by default, receives a TransferProgress.
 */
package app.filesystem;

public abstract class FileOperation {
    public enum OperationStatus {
        Successed,
        Failed,
        Cancelled
    }
    public abstract void execute(FileSystem fileSystem, OperationStatus status, Object data);
    public void onPrepare(FileSystem fileSystem, TransferProgress progress) {}
}
