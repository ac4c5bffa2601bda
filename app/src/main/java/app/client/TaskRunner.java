/*
 * Runs submitted tasks one at a time on its owner WorkerThread. run loops forever: it waits for a
 * task, runs it with the owner marked busy, then returns the owner to ThreadPool.
 */
package app.client;

class TaskRunner implements Runnable {
    private Runnable task = null;
    private WorkerThread owner;

    public TaskRunner(WorkerThread owner) {
        this.owner = owner;
    }

    public synchronized void submit(Runnable task) {
        this.task = task;
        notify();
    }

    public void run() {
        boolean forever = true;
        while (forever) {
            awaitAndRun();
            ThreadPool.release(owner);
        }
    }

    private synchronized void awaitAndRun() {
        while (this.task==null) {
            try {
                wait();
            } catch (Throwable t) {
            }
        }

        this.owner.setBusy(true);

        // The task runs while this runner's lock is held, so a submit from another thread blocks
        // until the task finishes.
        task.run();

        this.owner.setBusy(false);

        this.task = null;
    }
}
