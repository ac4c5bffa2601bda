/*
 * Uploads a byte stream to a server-side write ticket in fixed-size chunks. Bytes fill the current
 * WriteChunk, and each full chunk is started as a background task that sends it with
 * server.io.write at its offset; at most maxPending chunks are in flight. Chunk threads report
 * back through chunkDone or fail. close flushes the last partial chunk, waits for all chunks and
 * ends the ticket with server.io.write.finish and the total size.
 */
package app.client;

import arc.exception.TransientIOFailure;
import arc.mf.client.ServiceRequest;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ConnectException;

public class ServerOutputStream extends OutputStream {
	
	private ServerConnection connection;
	private ServerHandle handle;

    private byte[] singleByte;

	private long ticket;
	/**
	 * Bytes handed off so far, which is also the offset of the next chunk; with 4096-byte buffers,
	 * the second chunk starts at 4096.
	 */
	private long totalSize;
	private int maxPending;
	
	private WriteChunk currentChunk;
	private int pendingCount = 0;
	private Throwable error = null;

	
public ServerOutputStream(ServerConnection connection, ServerHandle handle, long ticket, int maxPending) {
		this.connection = connection;
		this.handle = handle;
		this.singleByte = new byte[1];
		this.ticket = ticket;
		this.maxPending = maxPending;
		this.totalSize = 0;
		this.currentChunk = new WriteChunk(this, this.connection, this.handle, this.ticket, this.totalSize);
	}

	public long getTicket() {
		return this.ticket;
	}
	
	@Override
	public void write(int b) throws IOException {
		this.singleByte[0] = (byte)b;
		this.write(this.singleByte, 0, 1);
	}

	@Override
	public void write(byte[] buf, int off, int len) throws IOException {
            int left = len;
            while (left > 0) {
                // Copies what fits: with 4000 of 4096 bytes used, a 200-byte write stores 96
                // bytes, flushes, then puts the other 104 in a new chunk.
                int count = this.currentChunk.write(buf, off, left);
                if (this.currentChunk.isFull()) {
                    try {
                        this.flushChunk(false);
                    } catch (ConnectException ex) {
                        throw new TransientIOFailure(ex);
                    } catch (IOException ex) {
                        throw ex;
                    } catch (Throwable ex) {
                        // Any other failure becomes an IOException that carries only the message.
                        throw new IOException(ex.getMessage());
                    }
                }
                left = left - count;
                off = off + count;
            }
	}

	private synchronized void flushChunk(boolean eof) throws Throwable {
		try {
			if (this.error != null) {
				throw this.error;
			}

			if (this.currentChunk == null) {
				return;
			}

			if (!this.currentChunk.hasData()) {
				return;
			}

			// Blocks the writer while maxPending chunks are in flight, and stops waiting as soon
			// as a chunk has failed.
			while (this.pendingCount >= this.maxPending) {
				this.wait();

				if (this.error != null) {
					throw this.error;
				}
			}
			this.pendingCount += 1;

			this.totalSize += this.currentChunk.getCount();

			ServiceRequest.startTask(this.currentChunk);

			// After the final chunk no new buffer is borrowed.
			if (eof) {
				this.currentChunk = null;
			}
			else {
				this.currentChunk = new WriteChunk(this, this.connection, this.handle, this.ticket, this.totalSize);
			}
		}
		catch (Throwable ex) {
			throw ex;
		}
	}

	synchronized void chunkDone(ChunkWorker worker) {
		this.pendingCount -= 1;

		// Returns the chunk's buffer to the shared pool once its upload has ended, whether it
		// succeeded or failed.
		worker.getChunk().releaseBuffer();

		this.notify();
	}

	final synchronized void fail(ChunkWorker worker, Throwable cause) {
		if (this.error == null) {
			this.error = cause;
		}

		this.chunkDone(worker);
	}

	private synchronized void waitForPending() throws Throwable {
		try {
			while (this.pendingCount > 0) {
				this.wait();

				if (this.error != null) {
					throw this.error;
				}
			}
			// Covers a failure recorded before this call, when the loop never waits.
			if (this.error != null) {
				throw this.error;
			}			
		}
		catch (Throwable ex) {
			throw ex;
		}
	}

	@Override
	public void close() throws IOException {
		// The connection is cleared once finish has been attempted, so a later close does nothing.
		if (this.connection == null) {
			return;
		}

		try {
			// Flush the last chunk
			this.flushChunk(true);

			// Wait for all the chunks to be written
			this.waitForPending();

			// Now close the transaction

			ServerConnection cn = this.connection.duplicate(true);
			try {
				XmlStringWriter args = new XmlStringWriter();
				args.add("ticket", this.ticket);
				args.add("size", this.totalSize);
				cn.executeOn(this.handle, "server.io.write.finish", args.document());
			}
			finally {
				cn.disconnectSession(false);
				this.connection = null;
			}
		}
		catch (ConnectException e1) {
			throw new TransientIOFailure(e1);
		}
		catch (IOException e2) {
			throw e2;
		}
		catch (Throwable ex) {
			throw new ServiceRequest.RequestIOException(ex.getMessage(), ex);
		}
	}
}
