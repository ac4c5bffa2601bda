package app.client;

import java.io.IOException;

/**
 * Defines an object that supports seeking.
 */
public interface Seekable {

    /**
     * Seeks to the given position.
     *
     * @param pos  position to seek to.
     * @return Position after the seek is performed.
     * @throws IOException
     */
    public long seek(long pos) throws IOException;

}
