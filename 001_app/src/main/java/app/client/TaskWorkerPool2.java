package app.client;

import java.util.Stack;

public class TaskWorkerPool2 {

    private static Stack idleWorkers;

    public static void execute(AsyncTask task) {
        TaskWorker2 worker = acquireWorker();
        worker.assignTask(task);
    }

    private static TaskWorker2 acquireWorker() {
        
        synchronized (idleWorkers) {
            
            if (idleWorkers.isEmpty()) {
                
                TaskWorker2 worker = new TaskWorker2();
                
                new Thread(worker, "DTI Task Executor").start();
                
                return worker;

            } else {
                
                return (TaskWorker2) idleWorkers.pop();
            }
        }
    }

    protected static void releaseWorker(TaskWorker2 worker) {
        
        synchronized (idleWorkers) {
            idleWorkers.push(worker);
        }
    }

    static {
        idleWorkers = new Stack();
    }
}
