/*
 * Runnable that also declares a separate execute method with no arguments.
 */
package app.util;

public interface Task extends Runnable {
    public void execute ();
}
