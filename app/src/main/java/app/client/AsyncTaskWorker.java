/*
 * A pooled thread that sleeps until assignTask gives it a task. It runs the task on its own
 * thread, clears it, and then returns itself to the pool's idle stack.
 */
package app.client;

public class AsyncTaskWorker implements Runnable {

    private boolean running;
    private AsyncTask task;

    public AsyncTaskWorker() {
        this.running = true;
        this.task = null;
    }

    public synchronized void assignTask(AsyncTask task) {

        this.task = task;

        notify();
    }

    public final synchronized void run() {
        while (this.running) {
            if (this.task == null) {
                try {wait();} catch (Throwable th) {}
            } else {
                this.task.runTask();
                this.task = null;
                AsyncTaskWorkerPool.releaseWorker(this);
            }
        }
    }
}
