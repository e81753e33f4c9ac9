package app.dispatch;

import q1.A_2;

public final class DefaultDispatcher extends SchedulerDispatcher {

    public static final DefaultDispatcher INSTANCE = new DefaultDispatcher();

    private DefaultDispatcher() {
        super(SchedulerDefaults.parallelism, SchedulerDefaults.maxPoolSize, SchedulerDefaults.idleTimeNanos, SchedulerDefaults.schedulerName);
    }

    @Override
    public A_2 limitedParallelism(int parallelism) {
        v1.n_2.a(parallelism);
        return parallelism >= SchedulerDefaults.parallelism ? this : super.limitedParallelism(parallelism);
    }

    @Override
    public void close() {
        throw new UnsupportedOperationException("Dispatchers.Default cannot be closed");
    }

    @Override
    public String toString() {
        return "Dispatchers.Default";
    }
}
