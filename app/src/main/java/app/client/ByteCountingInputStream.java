/*
 * Counts the bytes that pass through a wrapped stream: both read methods forward to the source and
 * add what came back to a running total, which length() reports. The total starts at -1, so a
 * stream that has had nothing read yet reports -1 rather than 0. remaining() always reports -1.
 */
package app.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Wraps an InputStream and counts the bytes read from it.
 *
 */
public class ByteCountingInputStream extends PositionedInputStream {

    public ByteCountingInputStream(InputStream in) {
        this.stream        = in;
        this.closeUnderlying = true;
        this.count             = -1 ;
    }

    public int read(byte [] b, int off, int len) throws IOException {
        final int count = stream.read(b, off, len);

        if (count == -1) {
            return -1;
        }
        else if (this.count == -1) {
            // The first successful read replaces the -1 starting value instead of adding to it, so
            // reading 10 bytes gives a total of 10, not 9.
            this.count = count;
        }
        else {
            this.count += count;
        }

        return count;
    }

    public int read() throws IOException {
        final int value = stream.read();

        if (value != -1) {
            if (count == -1) {
                count = 1L;
            }
            else {
                count++;
            }
        }

        return value;
    }

    public long remaining() {
        return -1 ;
    }

    public long length() {
        return count ;
    }

    public int available() throws IOException {
        return stream.available() ;
    }

    public void close() throws IOException {
        if( closeUnderlying ) {
            stream.close();
        }
    }


    private InputStream stream;
    private boolean closeUnderlying;
    private long count;
}
