package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class AsyncTaskTest {

    @Test
    void dispatcherRunsTaskAndHandsBackItsResult() {
        TaskDispatcher2.start2();
        try {
            AsyncTask task = new AsyncTask() {
                public String taskName() {
                    return "echo";
                }

                protected String doWork() {
                    return "done:" + Thread.currentThread().getName();
                }
            };
            assertEquals("done:DTI Task Executor", task.getResult());
            assertTrue(task.isDone());
        } finally {
            TaskDispatcher2.stop();
        }
    }
}
