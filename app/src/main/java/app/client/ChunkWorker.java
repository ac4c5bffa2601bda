/*
 * Runs on its own thread and sleeps on its monitor until setChunk hands it a chunk. It then
 * flushes that chunk, clears it and returns itself to the ServiceRequest worker pool.
 */
package app.client;

import arc.mf.client.ServiceRequest;

public class ChunkWorker implements Runnable {

    private boolean running = true;
    private WriteChunk chunk = null;

    public ChunkWorker() {

    }

    public synchronized void setChunk(WriteChunk chunk) {
        this.chunk = chunk;
        this.notify();
    }

    public WriteChunk getChunk() {
        return this.chunk;
    }

    /**
     * The monitor is held throughout, and wait() releases it so that setChunk can enter.
     */
    public synchronized void run() {
        while (this.running) {
            if (this.chunk == null) {
                try {
                    this.wait();
                } catch (Throwable e) {

                }
                continue;
            }

            this.chunk.flush(this);
            this.chunk = null;

            ServiceRequest.returnWorker(this);
        }
    }
}
