/*
 * Static pool of WorkerThreads: acquire reuses an idle worker after clearing its thread-local map,
 * or creates and starts a new one; TaskRunner calls release after each task.
 */
package app.client;

import java.util.Stack;

public class ThreadPool {
public static synchronized WorkerThread acquire() {
    WorkerThread worker;
    if (idle.size()>0) {
        worker = (WorkerThread)idle.pop();
        worker.clearThreadLocals();
    }
    else {
        worker = new WorkerThread();
        worker.start();
        ++ created;
    }
    worker.setName("Unnamed");
    return worker;
}

protected static synchronized void release(WorkerThread worker) {
    idle.push(worker);
}

static private Stack idle = new Stack();
static private int created = 0;
}
