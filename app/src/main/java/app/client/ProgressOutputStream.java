/*
 * Wraps an OutputStream and reports writes to a TraversalListener. When reportEntry is set, the
 * first write after construction or reset() calls onEntry(0, total). Each write made with a
 * listener calls checkLimit with its byte count. onDepth(0) is sent once, when the written count
 * reaches total or when finish() comes first. The state moves from INIT to NORMAL to IDLE, and
 * with no listener, writes pass straight through. finish() drops the listener, so reset() is
 * needed to track another transfer.
 */
package app.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Provides progress tracking and cancelability for output stream writes. Cancellation is implemented by throwing an
 * exception from listener.checkLimit.
 *
 * Unlike ProgressInputStream, the listener and total can be replaced with reset() so that one instance can be
 * reused for several transfers.
 */
public class ProgressOutputStream extends OutputStream {
    public ProgressOutputStream( OutputStream out ) {
        // With no listener, this instance only forwards writes until reset() supplies one.
        this( null, out, 0, false );
    }
    public ProgressOutputStream( TraversalListener listener, OutputStream out, long total, boolean reportEntry ) {
        this.listener = listener;
        this.out = out;
        this.bytesWritten = 0;
        this.total = total;

        if ( reportEntry ) {
            state = STATE_INIT;
        }
        else {
            state = STATE_IDLE;
        }
    }
    public void reset( TraversalListener listener, long total, boolean reportEntry ) {
        this.listener = listener;
        this.bytesWritten = 0;
        this.total = total;

        if ( reportEntry ) {
            state = STATE_INIT;
        }
        else {
            state = STATE_IDLE;
        }
    }

    public void write(byte[] buf, int offset, int length)
        throws IOException {
        if ( listener == null) {
            out.write( buf, offset, length );
            return;
        }
        if ( state == STATE_INIT ) {
            listener.onEntry(0, total);
            state = STATE_NORMAL;
        }

        out.write( buf, offset, length );
        // The count is updated after the bytes reach the sink and before checkLimit, so a write
        // that checkLimit rejects has already been written. The listener's exception comes back as
        // an IOException carrying its message.
        bytesWritten += length;
        try {
            listener.checkLimit( length );
        }
        catch( Throwable e ) {
            throw new IOException( e.getMessage() );
        }

        // The array write tests >=, so a 600-byte write against a total of 500 still ends the
        // entry; the single-byte write below tests ==.
        if ( state == STATE_NORMAL && bytesWritten >= total )  {
            listener.onDepth(0);
            state = STATE_IDLE;
        }
    }

    public void write(int b) throws IOException {
        if ( listener == null ) {
            out.write( b );
            return;
        }
        if ( state == STATE_INIT ) {
            listener.onEntry(0, total);
            state = STATE_NORMAL;
        }
        out.write( b );
        bytesWritten++;
        try {
            listener.checkLimit( 1 );
        }
        catch (Throwable e) {
            throw new IOException( e.getMessage() );
        }

        if ( state == STATE_NORMAL && bytesWritten == total ) {
            listener.onDepth( 0 );
            state = STATE_IDLE;
        }
    }

    public void flush() throws IOException {
        out.flush();
    }

    public void finish() {
        // Ends an entry that started but has not reached total. An entry still in INIT, with no
        // write yet, gets neither onEntry nor onDepth.
        if ( state == STATE_NORMAL ) {
            listener.onDepth( 0 );
            state = STATE_IDLE;
        }
        listener = null;
    }

    // States
    private static final int STATE_IDLE = 0;
    private static final int STATE_INIT = 1;
    private static final int STATE_NORMAL = 2;

    private TraversalListener listener;

    private OutputStream out;
    private long bytesWritten;
    private long total;
    private int state;
}
