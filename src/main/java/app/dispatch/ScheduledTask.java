/*
 * Base for scheduler tasks, holding a mutable task context and submission time; the no-argument
 * constructor defaults to time 0 and the non-blocking context.
 */
package app.dispatch;

import kotlinx.coroutines.scheduling.TaskContext;
import kotlinx.coroutines.scheduling.TasksKt;

public abstract class ScheduledTask implements Runnable {

    public TaskContext taskContext;
    public long submissionTime;

    public ScheduledTask(long submissionTime, TaskContext taskContext) {
        this.submissionTime = submissionTime;
        this.taskContext = taskContext;
    }

    public ScheduledTask() {
        this(0L, TasksKt.NonBlockingContext);
    }
}
