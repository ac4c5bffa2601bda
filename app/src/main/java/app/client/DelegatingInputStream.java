/*
 * Passes reads and available() straight to a wrapped stream. It forwards isSeekable, remaining,
 * length, position and seek only when that stream is itself a PositionedInputStream. Otherwise it
 * reports not seekable and -1 lengths, and position() and seek() throw an IOException naming the
 * wrapped class. close() never closes the wrapped stream; it throws only when closeDisabled is
 * set.
 */
package app.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * Forwards to a wrapped InputStream, including seek support when the wrapped
 * stream is a PositionedInputStream.
 */
public class DelegatingInputStream extends PositionedInputStream {

    /**
     * The name starts null and closing stays enabled; this class sets neither.
     */
    public DelegatingInputStream(InputStream source) {
        delegate           = source;
        name               = null;
        closeDisabled     = false;
    }

    public boolean isSeekable() {
        if (delegate instanceof PositionedInputStream) {
            return ((PositionedInputStream) delegate).isSeekable();
        }
        else {
            return false;
        }
    }

    public long remaining() {
        if (delegate instanceof PositionedInputStream) {
            return ((PositionedInputStream) delegate).remaining();
        }
        else {
            return -1;
        }
    }

    public long length() {
        if (delegate instanceof PositionedInputStream) {
            return ((PositionedInputStream) delegate).length();
        }
        else {
            return -1;
        }
    }

    public long position() throws IOException {
        if (delegate instanceof PositionedInputStream) {
            return ((PositionedInputStream) delegate).position();
        }
        else {
            // The class name in the message shows which wrapped type has no position support.
            throw new IOException("Cannot get position with class: "
                    + delegate.getClass().getName());
        }
    }

    public long seek(long pos) throws IOException {
        if (delegate instanceof PositionedInputStream) {
            return ((PositionedInputStream) delegate).seek(pos);
        }
        else {
            throw new IOException("Cannot seek with class: "
                    + delegate.getClass().getName());
        }
    }

    public int read(byte[] b, int off, int len) throws IOException {
        // No bookkeeping happens here, so the wrapped stream's own position advances, and that is
        // what position() and remaining() report.
        return delegate.read(b,off,len);
    }

    public int read() throws IOException {
        return delegate.read();
    }

    public int available() throws IOException {
        return delegate.available();
    }

    /**
     * Because close() never forwards, whoever opened the wrapped stream must still close it.
     */
    public void close() throws IOException {
        if (closeDisabled) {
            throw new IOException("Cannot close this stream!");
        }
    }

    public String getName() {
        return name;
    }

    // Underlying stream
    private InputStream delegate;

    // Name returned by getName()
    private String name;

    // When set, close() throws instead of doing nothing
    private boolean closeDisabled;

}
