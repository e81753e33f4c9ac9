package app.dispatch;

import q1.Z_2;

public abstract class SchedulerDispatcher extends Z_2 {

    private final long idleTimeNanos;
    private final int maxPoolSize;
    private final int parallelism;
    private final String schedulerName;

    private CoroutineScheduler scheduler;

    @Override
    public void dispatch(W0.g_2 context, Runnable block) {
        CoroutineScheduler.dispatch$default(this.scheduler, block, null, false, 6, null);
    }

    public final void dispatchTask(Runnable block, TaskContext taskContext, boolean fair) {
        this.scheduler.enqueue(block, taskContext, fair);
    }

    @Override
    public void dispatchYield(W0.g_2 context, Runnable block) {
        CoroutineScheduler.dispatch$default(this.scheduler, block, null, true, 2, null);
    }

    public SchedulerDispatcher(int parallelism, int maxPoolSize, long idleTimeNanos, String schedulerName) {
        this.parallelism = parallelism;
        this.maxPoolSize = maxPoolSize;
        this.idleTimeNanos = idleTimeNanos;
        this.schedulerName = schedulerName;
        this.scheduler = createScheduler();
    }

    private final CoroutineScheduler createScheduler() {
        return new CoroutineScheduler(this.parallelism, this.maxPoolSize, this.idleTimeNanos, this.schedulerName);
    }

}
