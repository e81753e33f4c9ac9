package app.dispatch;

import q1.A_2;

final class IoDispatcher extends A_2 {

    public static final IoDispatcher INSTANCE = new IoDispatcher();

    private IoDispatcher() {
    }

    @Override
    public A_2 limitedParallelism(int parallelism) {
        v1.n_2.a(parallelism);
        return parallelism >= SchedulerDefaults.maxPoolSize ? this : super.limitedParallelism(parallelism);
    }

    @Override
    public void dispatch(W0.g_2 context, Runnable runnable) {
        DefaultDispatcher.INSTANCE.dispatchTask(runnable, SchedulerDefaults.ioTaskContext, false);
    }

    @Override
    public void dispatchYield(W0.g_2 context, Runnable runnable) {
        DefaultDispatcher.INSTANCE.dispatchTask(runnable, SchedulerDefaults.ioTaskContext, true);
    }
}
