/*
 * One queue drained by one dispatcher thread. submit adds a task and wakes the thread, which hands
 * the tasks in order to pooled workers and waits whenever the queue is empty. The single instance
 * is made when the class loads, and start must run before queued tasks are dispatched. stop makes
 * the loop exit at its next check, leaving queued tasks where they are.
 */
package app.client;

import java.util.LinkedList;

public class AsyncTaskDispatcher implements Runnable {

    private boolean running;
    private LinkedList queue;

    private static AsyncTaskDispatcher instance;
    
    public AsyncTaskDispatcher() {

        this.queue = new LinkedList();
        this.running = true;
    }
    
    public static void start() {
        new Thread(instance, "DTI Dispatcher").start();
    }
    
    public static synchronized void stop() {
        instance.requestStop();
    }
    
    private synchronized void requestStop() {
        this.running  = false;
        notify();
    }
    
    public static void submit(AsyncTask task) {
        instance.enqueue(task);
    }

    private synchronized void enqueue(AsyncTask task) {
        this.queue.add(task);
        notify();
    }
    
    public synchronized void run() {
        while (this.running) {
            if (queue.isEmpty()) {
                try {wait();} catch (Throwable th) {System.out.println("Wait failed: " + th.getMessage());}
            } else {
                AsyncTaskWorkerPool.execute((AsyncTask) this.queue.remove());
            }
        }
        
        // Resets the flag so that a later start runs the loop again.
        this.running = true;
    }
    
    static {
        instance = new AsyncTaskDispatcher();
    }
}
