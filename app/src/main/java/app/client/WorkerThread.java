/*
 * Thread that runs submitted Runnables one at a time through its own TaskRunner, and adds every
 * new instance to a shared static list.
 */
package app.client;

import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

public class WorkerThread extends Thread {
    private static Vector allThreads = new Vector();

    private Map threadLocals = new HashMap();
    private TaskRunner runner = null;
    private CallTrace callStack = new CallTrace();

    /**
     * TaskRunner sets this flag on this thread around each task; volatile makes the writes visible
     * to other threads.
     */
    private volatile boolean busy;

    protected void clearThreadLocals() {
        threadLocals.clear();
    }

    public WorkerThread() {
        runner = new TaskRunner(this);
        busy = false;
        synchronized (allThreads) {
            allThreads.add(this);
        }
    }

    public void execute(Runnable runnable) {
        runner.submit(runnable);
    }

    @Override
    public final void run() {
        runner.run();
    }

    @Override
    public String toString() {
        return ThreadInfo.describe(this);
    }

    void setBusy(boolean busy) {
        this.busy = busy;
    }
}
