/*
 * Checks that an AsyncTask run by AsyncTaskDispatcher hands its failure to every getResult call
 * and its result to every thread waiting on it. The helper task takes a semaphore permit before it
 * returns or throws, so the test decides when the work ends. The dispatcher is started before any
 * task and stopped in finally, so a failed assertion still stops it.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.time.Duration;
import java.util.concurrent.Semaphore;

import org.junit.jupiter.api.Test;

class AsyncTaskTest {

    /**
     * doWork blocks until go has a permit, then throws IOException when result is null and returns
     * result otherwise.
     */
    static AsyncTask task(Semaphore go, String result) {
        return new AsyncTask() {
            public String taskName() {
                return "test";
            }

            protected String doWork() throws IOException {
                go.acquireUninterruptibly();
                if (result == null) {
                    throw new IOException("failed");
                }
                return result;
            }
        };
    }

    @Test
    void aFailureReachesEveryCallAndTheResultEveryWaiter() throws Throwable {
        AsyncTaskDispatcher.start();
        try {
            // Failed before anyone waits: each call throws it
            AsyncTask failing = task(new Semaphore(1), null);
            // The semaphore starts with one permit, so this task's work runs without waiting.
            failing.start();
            // Polls isDone every 10 ms for at most 500 rounds, about 5 s, so the failure is stored
            // before any call to getResult.
            for (int i = 0; i < 500 && !failing.isDone(); i++) {
                Thread.sleep(10);
            }
            assertTrue(failing.isDone());
            // The preemptive timeout turns a hang in either getResult call into a test failure
            // instead of a blocked run.
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                assertThrows(IOException.class, failing::getResult);
                assertThrows(IOException.class, failing::getResult);
            });

            // Two threads wait on one task: both get its result
            Semaphore go = new Semaphore(0);
            AsyncTask shared = task(go, "done");
            String[] results = new String[2];
            Thread[] waiters = new Thread[2];
            for (int i = 0; i < 2; i++) {
                int n = i;
                // Each waiter writes to its own slot of results, so the two answers are checked
                // apart.
                waiters[i] = new Thread(() -> results[n] = shared.getResult());
                // Daemon threads cannot keep the JVM alive if a waiter never wakes.
                waiters[i].setDaemon(true);
                waiters[i].start();
            }
            // Waits up to about 5 s for both waiters to be parked, so they are blocked on the
            // unfinished task when the single permit lets it complete.
            for (int i = 0; i < 500 && !(waiters[0].getState() == Thread.State.WAITING
                    && waiters[1].getState() == Thread.State.WAITING); i++) {
                Thread.sleep(10);
            }
            go.release();
            for (Thread t : waiters) {
                // Each join is bounded at 5 s; a waiter that never wakes leaves its slot null and
                // the assertions below fail.
                t.join(5000);
            }
            assertEquals("done", results[0]);
            assertEquals("done", results[1]);
        } finally {
            AsyncTaskDispatcher.stop();
        }
    }
}
