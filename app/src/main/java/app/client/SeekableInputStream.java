package app.client;

/**
 * An implementation of PositionedInputStream that supports seeking.
 */
public abstract class SeekableInputStream extends PositionedInputStream {

    public SeekableInputStream() {
    }

    /**
     * Promises seek(); subclasses must override seek and position, whose inherited versions throw
     * or return -1.
     */
    public boolean isSeekable() {
        return true;
    }
}
