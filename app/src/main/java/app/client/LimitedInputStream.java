package app.client;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that provides a limit to data read from the underlying stream.
 */
public class LimitedInputStream extends PositionedInputStream {

    /**
     * Utility function to create a limited input stream.
     *
     * @param stream Source stream.
     * @param length Number of bytes from the source stream that should be read.
     */
    public LimitedInputStream(InputStream stream, long length) {
        // A limit of -1 means read(byte[],int,int) never clamps and never reports end-of-stream on
        // its own.
        this.stream = stream;
        this.limit = length;
        this.position = 0;
        // This stream owns the source: close() closes it.
        this.closeUnderlying = true;
    }

    /**
     * Returns the position in the underlying stream, or -1 if the underlying stream is not a
     * PositionedInputStream.
     *
     * @return  Position in the underlying base stream.
     * @throws IOException
     */
    public long position() throws IOException  {
        // This is the base stream's position, not the offset within this limited view, which the
        // position field holds.
        if (stream instanceof PositionedInputStream) {
            return ((PositionedInputStream) stream).position();
        }
        else {
            return -1;
        }
    }

    /**
     * Indicates whether or not the underlying stream supports seek.
     *
     * @return True if the underlying stream supports seek.
     */
    public boolean isSeekable() {
        if (stream instanceof PositionedInputStream) {
            return ((PositionedInputStream) stream).isSeekable();
        }
        else {
            return false;
        }
    }

    /**
     * Seeks to the desired offset in the underlying stream, adjusting for the limit value.
     *
     * @param pos  New position within this stream.
     * @return Position after the seek is performed.
     * @throws IOException
     */
    public long seek(long pos) throws IOException {
        // pos is relative to this view. The base offset is the base position minus what was read
        // here. Example: base at 150, view at 50 gives offset 100, so seek(20) asks the base for
        // 120 and stores 120 - 100 = 20.
        if (pos == position) {
            return position;
        }

        if (stream instanceof PositionedInputStream) {
            PositionedInputStream input = (PositionedInputStream) stream;

            // Calculate offset of this stream from the base stream
            final long basePos = input.position();

            if (basePos < 0) {
                throw new IOException("Invalid stream position: " + basePos);
            }

            final long offset = basePos - position;

            // Only positions strictly below the limit are accepted; seeking to exactly the limit
            // throws.
            if (pos >= limit) {
                throw new IOException("Attempt to seek past end of stream (size=" + limit + "): " + pos);
            }

            position = input.seek(offset + pos) - offset;
        }

        // With a source that is not a PositionedInputStream, nothing moves and the current
        // position is returned.
        return position;
    }

    /**
     * Utility function to read from the underlying stream. Handles the limit value to return EOF, and also provides
     * error detection for data states that shouldn't be reachable.
     *
     * @param b  byte array in which to place the data read.
     * @param off  Offset within the byte array.
     * @param len  Length to be read.
     * @return The number of bytes read.
     * @throws IOException
     */
    public int read(byte[] b, int off, int len) throws IOException {
        // The source is cleared by close(), so reads after close report end-of-stream.
        if (stream == null) {
            return -1;
        }

        // If we've already read the limit, EOF is returned
        if (position == limit) {
            return -1;
        }

        // If caller has asked to read across the limit, read only to the limit.
        if (limit != -1 && position + len > limit)  {
            // Example: limit 100, position 90, len 64 reads at most 10 bytes.
            len = (int) (limit - position);
        }

        // Read from the underlying stream in an attempt to fill the buffer
        int count = stream.read(b, off, len) ;

        // Fall out with an exception if we can't get data when we should be able to.
        if (count == -1 ) {
            // The view promised limit bytes, so a source that ends early is an error here rather
            // than a normal EOF.
            throw new EOFException("End of stream found (EOF). " +
                "Attempting to read " + len + " byte(s). " +
                    "Read " + position +  " byte(s) so far. " +
                        "Expected to read a total of " + limit + " byte(s)");
        }

        // In the unlikely case where the underlying stream returns something less than -1, it appears
        // it's in a invalid state.
        if (count < -1) {
            throw new IOException("Underlying stream indicated it has read less than -1 bytes: " + count);
        }

        position += count ;
        return count ;
    }

    /**
     * Utility function to read a single byte from the underlying stream if we are not limited.
     *
     * @return  The byte read, or -1 at the limit or at the end of the underlying stream.
     * @throws IOException
     */
    public int read() throws IOException {
        // Unlike the array read, an early end of the source returns -1 here without throwing.
        if (position == limit) {
            return -1;
        }
        int value = stream.read();
        if (value >= 0) {
            position++;
        }
        return value;
    }

    public long remaining() {
        // After close both remaining() and length() report 0.
        if (stream == null) {
            return 0 ;
        }
        return (limit - position) ;
    }

    public long length() {
        if (stream == null) {
            return 0 ;
        }
        else {
            return limit;
        }
    }

    /**
     * Skips to the end of the stream
     *
     * @throws IOException
     */
    public void skipToEnd() throws IOException {
        // Skips the rest on the source, which throws EOFException if it ends first, then marks this
        // view as being at its limit.
        if (this.remaining() > 0) {
            stream.skipNBytes(remaining());
            position = limit;
        }
    }

    /**
     * Closes the source once; later calls do nothing.
     */
    public void close() throws IOException {
        if (closeUnderlying) {
            stream.close();
            stream = null;
            closeUnderlying = false;
        }
    }

    private InputStream stream;
    private long limit;
    private long position;
    private boolean closeUnderlying;

}
