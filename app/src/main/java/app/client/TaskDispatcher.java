/*
 * Runs one shared dispatcher that hands queued tasks to worker threads. submit appends to a
 * first-in, first-out queue and wakes the dispatcher. Its run loop holds the instance lock, waits
 * while the queue is empty, and otherwise passes the head task to the pool. stopDispatcher clears
 * the running flag and wakes the loop so that it exits.
 */
package app.client;

import java.util.LinkedList;

public class TaskDispatcher implements Runnable {

    private boolean running;

    private LinkedList queue = new LinkedList();

    private static TaskDispatcher instance;

    static {
        instance = new TaskDispatcher();
    }

    // STATIC

    public static void startDispatcher() {
        new Thread(instance, "DTI Dispatcher").start();
    }

    public static synchronized void stopDispatcher() {
        instance.shutdown();
    }

    private synchronized void shutdown() {
        running = false;
        notify();
    }

    // STATIC

    public static void submit(final Task task) {
        instance.enqueue(task);
    }

    private synchronized void enqueue(final Task task) {
        queue.add(task);
        notify();
    }

    // LIFECYCLE
    public TaskDispatcher() {
        running = true;
    }

    public synchronized void run() {
        while (running) {
            if (queue.isEmpty()) {
                try {
                    wait();
                } catch (Throwable t) {
                    System.out.println("Wait failed: " + t.getMessage());
                }
            } else {
                TaskWorkerPool.execute((Task) queue.remove());
            }
        }
        // Resetting the flag on exit lets startDispatcher run the loop again.
        running = true;
    }
}
