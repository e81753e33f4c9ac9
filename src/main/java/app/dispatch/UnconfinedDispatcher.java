/*
 * Lock-free task queue constructed with its single-consumer flag set to false.
 */
package app.dispatch;

import kotlinx.coroutines.internal.LockFreeTaskQueue;

public final class UnconfinedDispatcher extends LockFreeTaskQueue {

    public UnconfinedDispatcher() {
        super(false);
    }
}
