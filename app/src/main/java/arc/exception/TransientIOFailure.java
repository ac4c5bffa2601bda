package arc.exception;

import java.io.IOException;

/**
 * An I/O failure that may pass: the operation that raised it can be tried again.
 */
public class TransientIOFailure extends IOException {

    public TransientIOFailure(String message) {
        super(message);
    }

    public TransientIOFailure(String message, Throwable cause) {
        super(message, cause);
    }

    public TransientIOFailure(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
