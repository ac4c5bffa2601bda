package arc.exception;

/**
 * Carries a checked throwable through code that may throw only unchecked ones.
 */
public class WrappedException extends RuntimeException {

    public WrappedException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
