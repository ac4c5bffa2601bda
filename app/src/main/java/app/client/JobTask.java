package app.client;

import arc.file.matching.FileSystemCompiler;
import arc.mf.applet.dti.job.Job;

import java.io.IOException;
import java.util.Date;

/**
 * A task that runs as a job of the JobRegistry: its time stamp, its status, the bytes it moved, the
 * failure that ended it and its termination. A subclass does the work in perform(), and stop()
 * makes a running perform() end early; as the listener of its streams, the job counts their bytes
 * and ends them once terminated.
 */
public abstract class JobTask extends Task implements Job, TraversalListener {

    private Date timestamp = new Date();
    private JobStatus status = JobStatus.WAITING;
    private Throwable error = null;
    private volatile boolean terminated = false;
    private long bytes = 0;

    protected abstract void perform() throws Throwable;

    /**
     * Streams of the job stop through checkLimit; a job that runs other work stops it here.
     */
    protected void stop() {
    }

    /**
     * Writes what the job has done so far.
     */
    protected abstract void describe(BaseWriter writer) throws IOException;

    public Date getTimestamp() {
        return this.timestamp;
    }

    public synchronized JobStatus getStatus() {
        return this.status;
    }

    public boolean isTerminated() {
        return this.terminated;
    }

    /**
     * A job not yet started ends at once; a running one is told to stop and ends terminated.
     */
    public void terminate() {
        synchronized (this) {
            if (this.terminated || JobRegistry.isDone(this)) {
                return;
            }
            this.terminated = true;
            this.status = this.status == JobStatus.WAITING ? JobStatus.TERMINATED : JobStatus.TERMINATING;
        }
        stop();
    }

    public void writeTo(BaseWriter writer) throws IOException {
        describe(writer);
        writer.add("nb-bytes", getBytes());
        if (this.error != null) {
            writer.add("error", this.error.getMessage() == null ? this.error.toString() : this.error.getMessage());
        }
    }

    /**
     * A connection to the applet's server (ServerConnection.configure), in the session of the
     * cookie it was given (ServerConnection.setHttpCookie). The url a job takes is the page's name
     * for that server, so the jobs leave it unused.
     */
    protected ServerConnection connect() {
        return ServerConnector.openSession(null);
    }

    protected synchronized void count(long n) {
        this.bytes += n;
    }

    public synchronized long getBytes() {
        return this.bytes;
    }

    public void checkLimit(long n) throws FileSystemCompiler.ExTerminated {
        if (this.terminated) {
            throw new FileSystemCompiler.ExTerminated();
        }
        count(n);
    }

    public boolean isCancelled() {
        return this.terminated;
    }

    public void onEntry(int depth, long preorder) {
    }

    public void onExit(int depth, long preorder) {
    }

    public void onDepth(int depth) {
    }

    public void onLeave(int depth) {
    }

    @Override
    protected String execute() {
        synchronized (this) {
            if (this.terminated) {
                return null;
            }
            this.status = JobStatus.EXECUTING;
        }
        try {
            perform();
        } catch (Throwable t) {
            synchronized (this) {
                if (this.terminated) {
                    this.status = JobStatus.TERMINATED;
                    return null;
                }
                this.error = t;
                this.status = JobStatus.ERROR;
            }
            throw sneakyThrow(t);
        }
        synchronized (this) {
            this.status = this.terminated ? JobStatus.TERMINATED : JobStatus.COMPLETED;
        }
        return null;
    }

    // Rethrows any throwable without it having to be declared.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
