/*
 * Dispatcher for blocking work that owns no threads. Every task is handed to DefaultDispatcher's
 * scheduler, marked with the blocking task context, so both dispatchers share one worker pool.
 */
package app.dispatch;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.CoroutineDispatcher;
import kotlinx.coroutines.internal.LimitedDispatcherKt;
import kotlinx.coroutines.scheduling.TasksKt;

final class IoDispatcher extends CoroutineDispatcher {

    public static final IoDispatcher INSTANCE = new IoDispatcher();

    private IoDispatcher() {
    }

    @Override
    public CoroutineDispatcher limitedParallelism(int parallelism) {
        LimitedDispatcherKt.checkParallelism(parallelism);
        // A limit of at least MAX_POOL_SIZE, the shared pool's thread cap, returns this dispatcher
        // unchanged; a smaller limit is wrapped by the base class.
        return parallelism >= TasksKt.MAX_POOL_SIZE ? this : super.limitedParallelism(parallelism);
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable runnable) {
        DefaultDispatcher.INSTANCE.dispatchTask(runnable, TasksKt.BlockingContext, false);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable runnable) {
        // Yielded tasks take the same path, with fair set to true.
        DefaultDispatcher.INSTANCE.dispatchTask(runnable, TasksKt.BlockingContext, true);
    }
}
