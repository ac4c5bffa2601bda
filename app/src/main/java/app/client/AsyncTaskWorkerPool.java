/*
 * Runs tasks on worker threads and reuses idle ones. execute takes the most recently released
 * worker, or starts a new thread when none is idle. The number of threads therefore grows to the
 * most tasks ever running at once.
 */
package app.client;

import java.util.Stack;

public class AsyncTaskWorkerPool {

    private static Stack idleWorkers;

    public static void execute(AsyncTask task) {
        AsyncTaskWorker worker = acquireWorker();
        worker.assignTask(task);
    }

    private static AsyncTaskWorker acquireWorker() {
        
        // The stack is locked here and on release, since worker threads push onto it concurrently.
        synchronized (idleWorkers) {
            
            if (idleWorkers.isEmpty()) {
                
                AsyncTaskWorker worker = new AsyncTaskWorker();
                
                new Thread(worker, "DTI Task Executor").start();
                
                return worker;

            } else {
                
                return (AsyncTaskWorker) idleWorkers.pop();
            }
        }
    }

    protected static void releaseWorker(AsyncTaskWorker worker) {
        
        synchronized (idleWorkers) {
            idleWorkers.push(worker);
        }
    }

    static {
        idleWorkers = new Stack();
    }
}
