/*
 * Coroutine dispatcher that owns one CoroutineScheduler, built in the constructor from the stored
 * pool settings, and forwards every dispatch to it. Regular dispatches go in as non-blocking and
 * unfair, and yields go in as non-blocking and fair. dispatchTask lets another dispatcher choose
 * the task context itself, which is how IoDispatcher submits blocking work to the same pool.
 */
package app.dispatch;

import java.util.concurrent.Executor;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.ExecutorCoroutineDispatcher;
import kotlinx.coroutines.scheduling.CoroutineScheduler;
import kotlinx.coroutines.scheduling.TaskContext;
import kotlinx.coroutines.scheduling.TasksKt;

public abstract class SchedulerDispatcher extends ExecutorCoroutineDispatcher {

    private final long idleTimeNanos;
    private final int maxPoolSize;
    private final int parallelism;
    private final String schedulerName;

    private CoroutineScheduler scheduler;

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        this.scheduler.dispatch(block, TasksKt.NonBlockingContext, false);
    }

    public final void dispatchTask(Runnable block, TaskContext taskContext, boolean fair) {
        this.scheduler.dispatch(block, taskContext, fair);
    }

    @Override
    public void dispatchYield(CoroutineContext context, Runnable block) {
        this.scheduler.dispatch(block, TasksKt.NonBlockingContext, true);
    }

    public SchedulerDispatcher(int parallelism, int maxPoolSize, long idleTimeNanos, String schedulerName) {
        this.parallelism = parallelism;
        this.maxPoolSize = maxPoolSize;
        this.idleTimeNanos = idleTimeNanos;
        this.schedulerName = schedulerName;
        // This must follow the field assignments, because createScheduler reads those fields.
        this.scheduler = createScheduler();
    }

    @Override
    public Executor getExecutor() {
        // The scheduler also serves as the Executor handed out to callers.
        return this.scheduler;
    }

    private final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.parallelism, this.maxPoolSize, this.idleTimeNanos, this.schedulerName);
    }

}
