/*
 * Holds one block of a ServerOutputStream's data, with its byte offset in the upload, in a buffer
 * borrowed from ServiceRequest. The writer fills it with write, and then a ChunkWorker calls
 * flush. flush sends the bytes with server.io.write over a duplicated connection and reports
 * chunkDone or fail to the stream, which then gives the buffer back through releaseBuffer.
 */
package app.client;

import arc.mf.client.ServiceRequest;

public class WriteChunk {

    private ServerOutputStream stream;
    private ServerConnection connection;
    private ServerHandle handle;
    private long ticket;
    private long offset;
    private byte[] buffer;
    private int filled;
    private Throwable failure;

    public WriteChunk(ServerOutputStream stream, ServerConnection connection, ServerHandle handle, long ticket, long offset) {
        this.stream = stream;
        this.connection = connection;
        this.handle = handle;
        this.ticket = ticket;
        this.offset = offset;
        this.buffer = ServiceRequest.borrowBuffer();
        this.filled = 0;
        this.failure = null;
    }

    public boolean isFull() {
        if (this.filled == this.buffer.length) {
            return true;
        } else {
            return false;
        }
    }

    public boolean hasData() {
        if (this.filled == 0) {
            return false;
        } else {
            return true;
        }
    }

    public int getCount() {
        return this.filled;
    }

    /**
     * Returns how many bytes were taken, which is fewer than len when space runs out and zero when
     * the chunk is full.
     */
    public int write(byte[] buf, int off, int len) {
        int space = this.buffer.length - this.filled;
        if (space == 0) {
            return 0;
        } else if (space < len) {
            len = space;
        }
        System.arraycopy(buf, off, this.buffer, this.filled, len);
        this.filled += len;
        return len;
    }

    public synchronized void flush(ChunkWorker worker) {
        if (!this.hasData()) {
            return;
        }

        try {
            // Each upload runs on its own duplicated session, which the finally block closes
            // whatever the outcome.
            ServerConnection cn = this.connection.duplicate(true);
            try {
                XmlStringWriter args = new XmlStringWriter();
                args.add("ticket", this.ticket);
                args.add("offset", this.offset);
                ByteMessage msg = new ByteMessage(this.buffer, 0, this.filled);
                cn.executeOnWithAttachment(this.handle, "server.io.write", args.document(), msg, null);
                // The fill count is reset only after the server has accepted the bytes.
                this.filled = 0;

                this.stream.chunkDone(worker);
            } finally {
                cn.disconnectSession(false);
            }
        } catch (Throwable ex) {
            // The stream's fail still frees the pending slot and the buffer.
            this.failure = ex;

            this.stream.fail(worker, ex);
        }
    }

    public void releaseBuffer() {
        // A second call does nothing.
        if (this.buffer == null) {
            return;
        } else {
            ServiceRequest.returnBuffer(this.buffer);
            this.buffer = null;
        }
    }
}
