package arc.exception;

/**
 * A failure that may pass: the operation that raised it can be tried again.
 */
public class TransientFailure extends Exception {

    public TransientFailure(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
