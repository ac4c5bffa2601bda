/*
 * Worker thread body that sleeps until it is given a task, runs it under its own lock, then clears
 * it and returns itself to TaskWorkerPool for reuse.
 */
package app.client;

public class TaskWorker implements Runnable {

    private boolean running;
    private Task task;

    // INIT
    public TaskWorker() {
        running = true;
        task = null;
    }

    // PUBLIC

    public synchronized void assign(Task task) {
        this.task = task;
        notify();
    }

    // EXECUTE

    public final synchronized void run() {
        while (running) {
            if (task == null) {
                try {
                    wait();
                } catch (Throwable x) {
                }
            } else {
                task.run();
                task = null;
                // The task is cleared before release, so a worker popped from the pool is idle
                // when it is assigned.
                TaskWorkerPool.release(this);
            }
        }
    }

}
