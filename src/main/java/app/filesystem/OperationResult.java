/*
 * Carries the outcome of a FileSystem call: a success flag, an optional data payload and an
 * optional exception.
 */
package app.filesystem;

public class OperationResult {
    public boolean success = false;
    public Object data;
    public Exception error;
    /**
     * The no-argument and data-only constructors mark success, and the others take the flag as
     * given, so a failure can carry no exception.
     */
    public OperationResult() {
        this.success = true;
    }
    public OperationResult(boolean bl) {
        this.success = bl;
    }
    public OperationResult(boolean bl, Exception exception) {
        this.success = bl;
        this.error = exception;
    }
    public OperationResult(boolean bl, Object object) {
        this.success = bl;
        this.data = object;
    }
    public OperationResult(boolean bl, Object object, Exception exception) {
        this.success = bl;
        this.data = object;
        this.error = exception;
    }
    public OperationResult(Object object) {
        this.success = true;
        this.data = object;
    }
}
