/*
 * Checks that a Task whose execute throws reports the IOException on each getResult call, not only
 * the first. The dispatcher runs while getResult is called and is stopped in finally even on
 * failure, and the five-second limit turns a call that blocks into a failure.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class TaskTest {

    @Test
    void aFailedTaskThrowsAgainWhenAskedAgain() {
        Task failing = new Task() {
            public String getName() {
                return "test";
            }

            protected String execute() throws IOException {
                throw new IOException("failed");
            }
        };
        TaskDispatcher.startDispatcher();
        try {
            assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
                assertThrows(IOException.class, failing::getResult);
                assertThrows(IOException.class, failing::getResult);
            });
        } finally {
            TaskDispatcher.stopDispatcher();
        }
    }
}
