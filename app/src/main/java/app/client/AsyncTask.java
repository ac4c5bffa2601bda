/*
 * Runs a unit of work once on AsyncTaskDispatcher and lets callers block until it finishes. start
 * submits at most once, and the dispatcher calls runTask, which stores either the result of doWork
 * or the thrown error and wakes every waiter. getResult starts the task if needed, waits, then
 * returns the result or throws the stored error. All state is guarded by the object's monitor.
 */
package app.client;

import java.io.IOException;

public abstract class AsyncTask {

    private boolean started;
    
    private boolean done;
    private Throwable error;
    
    private String result;
    
    public AsyncTask() {

        this.started = false;
        this.done = false;
        this.error = null;

        this.result = null;
    }
        
    public synchronized boolean isDone() {
        return this.done;
    }

    private synchronized void awaitDone() {
        
        while (!this.done) {

            // wait releases the monitor, which lets the synchronized complete or fail run and set
            // done.
            try {wait();} catch (InterruptedException e) {throw rethrow(e);}
        }
        
        if (this.error != null) {
            // The error from doWork is thrown again in the waiting caller's thread, unchecked even
            // if it is a checked exception.
            throw rethrow(this.error);
        }
    }
    
    public synchronized void start() {
        if (!this.started) {
            this.started = true;
            AsyncTaskDispatcher.submit(this);
        }
    }
    
    public synchronized void executeAndWait() {
        
        start();
        
        awaitDone();
    }
    
    public synchronized String getResult() {
        
        executeAndWait();
        
        return this.result;
    }
        
    /**
     * @return what the task failed with, or null
     */
    public synchronized Throwable getFailure() {
        return this.error;
    }

    private synchronized void complete(String result) {
        this.result = result;
        this.done = true;
        notifyAll();
    }
    
    private synchronized void fail(Throwable error) {
        this.error = error;
        this.done = true;
        notifyAll();
    }
    
    /**
     * Run the task, recording its result or its error.
     */
    public final void runTask() {
        // Any Throwable, Errors included, is captured so that waiters are released rather than
        // left blocked.
        try {
            System.out.println("RUNNING TASK: " + this.taskName());
            String result = doWork();
            System.out.println("COMPLETED: " + result);
            complete(result);
        } catch (Throwable th) {
            System.out.println("ERROR: " + th.getMessage());
            fail(th);
        }
    }
    
    public abstract String taskName();
    
    protected abstract String doWork() throws IOException;

    // Rethrows a checked throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the throwable escapes without a throws clause; the return type
        // only lets callers write throw.
        throw (T) thrown;
    }
}
