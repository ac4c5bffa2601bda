package app.client;

import java.io.IOException;

/**
 * Provides progress tracking and cancelability for input stream reads. Cancellation is implemented by throwing an
 * exception from listener.checkLimit.
 *
 */
public class ProgressInputStream extends PositionedInputStream {

    /**
     * Wraps the supplied stream for progress tracking.
     *
     * @param listener Object that will be notified of progress, and optionally cancel the read.
     * @param source The base stream to read from
     * @param reportEntry True if this stream should be reported as a TraversalListener entry.
     */
    public ProgressInputStream(TraversalListener listener, PositionedInputStream source, boolean reportEntry) {
        // Total is a snapshot of the source's remaining bytes at wrap time, and may be -1 when the
        // source cannot tell.
        this.listener = listener;
        this.source = source;
        this.bytesRead = 0;
        this.total = source.remaining();
        if (reportEntry) {
            state = STATE_INIT;
        }
        else {
            state = STATE_IDLE;
        }
    }

    public int read(byte[] b, int off, int len)	throws IOException {
        // With no listener this is a plain pass-through, and no entry is ever reported.
        if (listener == null) {
            return source.read(b, off, len);
        }
        // The entry is reported on the first read, not at construction, so a stream that is never
        // read reports nothing.
        if (state == STATE_INIT) {
            listener.onEntry(0, total);
            state = STATE_NORMAL;
        }
        int count = source.read(b, off, len);
        if (count > 0) {
            bytesRead += count;
            // Cancellation arrives as any Throwable from checkLimit. It is rethrown as an
            // IOException carrying only the message, so callers see a failed read.
            try {
                listener.checkLimit(count);
            }
            catch (Throwable e) {
                throw new IOException(e.getMessage());
            }
            if (state == STATE_NORMAL && bytesRead == total) {
                listener.onDepth(0);
                state = STATE_IDLE;
            }
        }
        else {
            // A read that returned no data still polls the listener.
            listener.isCancelled();
        }
        return count;
    }

    public int read() throws IOException {
        if (listener == null) {
            return source.read();
        }
        if (state == STATE_INIT) {
            listener.onEntry(0, total);
            state = STATE_NORMAL;
        }
        int value = source.read();
        if (value >= 0) {
            bytesRead++;
            try {
                listener.checkLimit(1);
            }
            catch (Throwable e) {
                throw new IOException(e.getMessage());
            }
            if (state == STATE_NORMAL && bytesRead == total) {
                listener.onDepth(0);
                state = STATE_IDLE;
            }
        }
        else {
            listener.isCancelled();
        }
        return value;
    }

    /**
     * Returns the number of bytes remaining in the source stream.
     *
     * @return Number of bytes remaining.
     */
    public long remaining() {
        return source.remaining();
    }

    /**
     * Returns the total length if known, -1 if unknown.
     *
     * @return Total length, -1 if unknown.
     */
    public long length() {
        return source.length();
    }

    // States
    private static final int STATE_IDLE = 0;
    /**
     * INIT: entry not yet reported. NORMAL: entry reported, completion pending. IDLE: nothing left
     * to report.
     */
    private static final int STATE_INIT = 1;
    private static final int STATE_NORMAL = 2;

    private TraversalListener listener;
    private PositionedInputStream source;
    private long bytesRead;
    private long total;
    private int state;
}
