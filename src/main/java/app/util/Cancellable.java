/*
 * Implemented by runnables that SerialExecutor.cancelAll can stop through cancel.
 */
package app.util;

public interface Cancellable {
    void cancel ();
}
