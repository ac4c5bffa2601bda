package app.client;

import java.io.PrintStream;

/**
 * Logger implementation that wraps a print stream.
 */
public class PrintStreamLogger {
    public PrintStreamLogger(PrintStream out) {
        this.out = out;
    }
    
    /**
     * Synchronized and flushed per line, so lines from different threads do not interleave.
     */
    public synchronized void log(String logLine) {
        out.println(logLine);
        out.flush();
    }

    private PrintStream out;
}
