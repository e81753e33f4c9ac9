/*
 * Runs submitted runnables one at a time, in submission order, on a thread pool shared by all
 * instances. execute wraps each runnable in a SerialTask and queues it. scheduleNext hands the
 * head of the queue to the pool only while no task is active. Each task, when it finishes, clears
 * active and schedules the next one. Because the pool is static, separate SerialExecutors can run
 * at the same time while each stays serial. cancelAll and waitForIdle let callers drop pending
 * work and call cancel on runnables that implement Cancellable.
 */
package app.util;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class SerialExecutor implements Executor {
    /**
     * Wraps a runnable so that, even if it throws, the finally block frees the slot and starts the
     * next queued task.
     */
    class SerialTask implements Runnable {
        public Runnable runnable;

        @Override
        public void run () {
            try {
                runnable.run ();
            }
            finally {
                // active must be cleared before scheduleNext, which returns immediately while a
                // task is still marked active.
                active = null;
                synchronized (this) {
                    scheduleNext ();
                }
            }
        }
    }

    /**
     * Pending SerialTasks in FIFO order; every read and write happens under this executor's
     * monitor.
     */
    final ArrayDeque tasks = new ArrayDeque ();
    /**
     * The task currently handed to the pool, or null when nothing is running.
     */
    SerialTask active;

    /**
     * Pending Cancellable runnables get cancel() and are dropped from the queue. The running one
     * only gets cancel() and keeps going until it returns; after that the emptied queue schedules
     * nothing.
     */
    public synchronized void cancelAll ()
    {
        if (tasks != null  &&  tasks.size () > 0)
        {
            for (Object task : tasks)
            {
                Runnable runnable;
                runnable = ((SerialTask) task).runnable;
                if (runnable instanceof Cancellable)
                {
                    ((Cancellable) runnable).cancel ();
                }
            }
            tasks.clear ();
        }

        if (active != null)
        {
            Runnable runnable;
            runnable = active.runnable;
            if (runnable instanceof Cancellable)
            {
                ((Cancellable) runnable).cancel ();
            }
        }
    }

    protected synchronized void scheduleNext () {
        if (active != null)
            return;

        // poll removes the head of the queue; null means the queue is empty, and active stays
        // null.
        if ((active = (SerialTask) tasks.poll ()) != null) {
            threadPool.execute (active);
        }
    }

    @Override
    public synchronized void execute (final Runnable r) {
        SerialTask task;

        task = new SerialTask ();
        task.runnable = r;
        tasks.offer (task);
        // Only a task arriving at an idle executor starts the chain. Later tasks are started by
        // the finishing task's call to scheduleNext.
        if (active == null && tasks.size () == 1) {
            scheduleNext ();
        }
    }

    public synchronized Runnable getActive ()
    {
        if (active == null)
            return null;

        return active.runnable;
    }

    /**
     * Returns a new list of pending runnables in queue order, not including the active one.
     */
    public synchronized List getPending ()
    {
        Iterator iter;
        Object obj;
        ArrayList <Runnable> list;

        list = new ArrayList <Runnable> ();

        if (tasks != null  &&  tasks.size () > 0)
        {
            iter = tasks.iterator ();
            while (iter.hasNext ())
            {
                obj = iter.next ();
                list.add (((SerialTask) obj).runnable);
            }
        }

        return list;
    }

    /**
     * Polls every 200 ms, up to 20 times. If the executor is still busy after that, it cancels all
     * work. An interrupt stops the wait early without cancelling, because count is then still
     * above zero.
     */
    public void waitForIdle ()
    {
        int count;

        count = 20; // 4 seconds
        while (count > 0)
        {
            try
            {
                boolean idle;
                idle = false;
                synchronized (this)
                {
                    if (active == null  &&  tasks.size () == 0)
                        idle = true;
                }

                if (idle)
                    break;

                Thread.sleep (200);
            }
            catch (Exception ex)
            {
                break;
            }
            -- count;
        }

        if (count == 0)
        {
            try
            {
                cancelAll ();
            }
            catch (Exception ex)
            {
            }
        }
    }

    /**
     * Pool size follows the CPU count: 4 cores give 5 core threads and at most 9. Threads beyond
     * the core count are only created once 128 tasks are already queued.
     */
    private static final int CPU_COUNT = Runtime.getRuntime ().availableProcessors ();
    private static final int CORE_POOL_SIZE = CPU_COUNT + 1;
    private static final int MAX_POOL_SIZE = CPU_COUNT * 2 + 1;

    private static final BlockingQueue poolQueue = new LinkedBlockingQueue (128);

    private static final ThreadFactory threadFactory = new ThreadFactory () {
        private final AtomicInteger threadNumber = new AtomicInteger (1);

        @Override
        public Thread newThread (Runnable runnable) {
            // The factory is static, so thread numbers count up from 1 across every instance in
            // the process.
            String name = "SerialExcutor #" + threadNumber.getAndIncrement ();

            Thread thread = new Thread (runnable, name);
            thread.setPriority (Thread.NORM_PRIORITY);

            return thread;
        }
    };

    /**
     * Non-core threads idle for 1 second are released. With all threads busy and the queue full,
     * the default policy rejects new work with RejectedExecutionException.
     */
    public final static Executor threadPool = new ThreadPoolExecutor (CORE_POOL_SIZE,
            MAX_POOL_SIZE, 1, TimeUnit.SECONDS,
            poolQueue, threadFactory);
}
