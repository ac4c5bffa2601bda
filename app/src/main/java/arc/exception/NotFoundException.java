package arc.exception;

/**
 * Something asked for by name does not exist.
 */
public class NotFoundException extends Exception {

    public NotFoundException(String message) {
        super(message);
    }
}
