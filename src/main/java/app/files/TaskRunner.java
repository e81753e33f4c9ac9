/*
 * Runs work on the shared AppConstants.executor through AsyncTask, as a background step followed
 * by an optional completion step. execute runs a plain Task with no completion.
 * executeWithCallback runs doWork in the background and onComplete in onPostExecute, and
 * executeSimple and sleepThen build such callbacks. runBlocking submits a Task and blocks the
 * caller on a latch until the operation ends, then rethrows its exception or returns its result.
 */
package app.files;

import android.os.AsyncTask;

import app.model2.AppConstants;
import app.util.MediaTypes;

import com.dropbox.core.DbxException;

import java.util.concurrent.CountDownLatch;

public abstract class TaskRunner {
    public interface TaskCallback {
        void doWork();
        void onComplete();
    }
    public interface Listener {
        void onDone();
    }
    public static void execute(Task params) {
        BackgroundTask task = new BackgroundTask();
        task.setTask(params);
        task.setCallback(null);
        task.executeOnExecutor(AppConstants.executor);
    }
    public static void executeWithCallback(TaskCallback callback) {
        BackgroundTask task = new BackgroundTask();
        task.setTask(null);
        task.setCallback(callback);
        task.executeOnExecutor(AppConstants.executor);
    }
    public static void executeSimple(Listener listener) {
        TaskCallback callback = new TaskCallback() {
            public void onComplete() { listener.onDone(); }
            // There is no background work, so the listener fires only from onPostExecute.
            public void doWork() { }
        };
        executeWithCallback(callback);
    }
    public static void sleepThen(long sleep, Listener listener) {
        TaskCallback callback = new TaskCallback() {
            // An interruption or any other exception just ends the sleep early, and onComplete
            // still runs.
            public void doWork() { try { Thread.sleep(sleep); } catch (Exception e) {} }
            public void onComplete() { listener.onDone(); }
        };
        executeWithCallback(callback);
    }
    public static Object runBlocking(final CloudOperation operation) throws Exception {
        final CountDownLatch latch = new CountDownLatch(1);
        class ResultHolder implements Task {
            private Object result = null;
            private Exception error = null;
            public void run() {
                try {
                    result = operation.call();
                } catch (Exception e) {
                    error = e;
                } finally {
                    // The count-down sits in finally, so the waiting caller is released whether
                    // call returned or threw.
                    latch.countDown();
                }
            }
        }
        ResultHolder holder = new ResultHolder();
        execute(holder);
        // On interruption the thread's interrupt flag is set again before rethrowing, so code
        // further up still sees it.
        try {latch.await();} catch (InterruptedException e) {Thread.currentThread().interrupt(); throw e;}
        // result and error are written before countDown and read after await, and the latch orders
        // those accesses, so no other synchronization is used.
        if (holder.error != null) {
            throw holder.error;
        }
        return holder.result;
    }
    public interface CloudOperation {
        Object call() throws DbxException;
    }
    public interface Task {
        void run();
    }
    private static class BackgroundTask extends AsyncTask<Void, Void, Void> {
        private Task task = null;
        private TaskCallback callback = null;
        void setTask(Task t) { task = t; }
        void setCallback(TaskCallback c) { callback = c; }
        protected Void doInBackground(Void... voids) {
            try {
                // Only one of task and callback does background work: a set task means doWork is
                // skipped. Exceptions are logged rather than thrown, so onPostExecute still runs.
                if (task != null) task.run(); else if (callback != null) callback.doWork();
            } catch (Exception e) { MediaTypes.logException(e); }
            return null;
        }
        protected void onPostExecute(Void agr) {
            super.onPostExecute(agr);
            // Runs after doInBackground, and exceptions from onComplete are logged, not thrown.
            if (callback != null) try { callback.onComplete(); } catch (Exception e) { MediaTypes.logException(e); }
        }
    }
}
