/*
 * Single-method callback that receives one untyped result object.
 */
package app.util;

public interface ResultCallback {
    void onResult (Object result);
}
