/*
 * Keeps idle TaskWorkers on a stack and hands each task to one of them, starting a new worker
 * thread when none is idle; workers push themselves back after each task.
 */
package app.client;

import java.util.Stack;

public class TaskWorkerPool {

    private static Stack pool;

    static {
        pool = new Stack();
    }

    // STATIC

    public static void execute(Task task) {
        TaskWorker worker = acquire();
        worker.assign(task);
    }

    // STATIC

    private static TaskWorker acquire() {
        synchronized (pool) {
            // The pool never shrinks: each thread started here keeps waiting for its next task.
            if (pool.isEmpty()) {
                TaskWorker worker = new TaskWorker();
                new Thread(worker, "DTI Task Executor").start();
                return worker;
            }
            return (TaskWorker) pool.pop();
        }
    }

    protected static void release(TaskWorker worker) {
        synchronized (pool) {
            pool.push(worker);
        }
    }
}
