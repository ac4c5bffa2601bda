package app.client;

import java.io.BufferedReader;

/**
 * Copies lines from a reader into a logger on its own thread. awaitFinished blocks until the
 * reader reports end of stream or fails.
 */
public class OutputPump implements Runnable {
    private PrintStreamLogger sink;
    private BufferedReader out;
    private boolean finished;

    public OutputPump(BufferedReader out, PrintStreamLogger sink) {
        this.out = out;
        this.sink = sink;
        this.finished = false;
    }

    public synchronized void awaitFinished() {
        while (!finished) {
            try {
                // The flag is rechecked after every wake-up, because wait can return without a
                // notify.
                this.wait();
            } catch (Throwable t) {}
        }
    }

    public void run() {
        WorkerThread.currentThread().setName("OutputSink");
        String line = null;
        try {
            for (line=out.readLine(); line!=null; line=out.readLine()) sink.log(line);
            finished();
        } catch (Throwable t) {
            finished();
        }
    }

    private synchronized void finished() {
        finished = true;
        notifyAll();
    }
}
