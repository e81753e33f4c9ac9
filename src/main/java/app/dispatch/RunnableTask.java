package app.dispatch;

import q1.H_2;

public final class RunnableTask extends ScheduledTask {
    public final Runnable block;

    public RunnableTask(Runnable block, long submissionTime, TaskContext taskContext) {
        super(submissionTime, taskContext);
        this.block = block;
    }

    @Override
    public void run() {
        try {
            this.block.run();
        } finally {
            this.taskContext.afterTask();
        }
    }

    public String toString() {
        return "Task[" + H_2.a(this.block) + '@' + H_2.b(this.block) + ", " + this.submissionTime + ", " + this.taskContext + ']';
    }
}
