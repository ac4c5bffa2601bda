/*
 * Base for input streams that know how many bytes remain and their total length; subclasses supply
 * remaining() and length(). The defaults here mark the stream as not seekable, make seek() throw,
 * and report position -1. available() and skipToEnd() are built on remaining().
 */
package app.client;

import arc.message.DimeRecord;

import java.io.IOException;
import java.io.InputStream;

/**
 * An InputStream that reports its remaining and total length and may support seeking.
 */
public abstract class PositionedInputStream extends InputStream {
    public abstract long remaining();
    public abstract long length();

    public PositionedInputStream() {
    }

    public int available() throws IOException {
        // remaining() is a long, so it is clamped. For example, 5,000,000,000 bytes remaining
        // gives Integer.MAX_VALUE, while an unknown -1 passes through as -1.
        final long remaining = remaining();
        if (remaining > Integer.MAX_VALUE) {
            return Integer.MAX_VALUE;
        }
        else {
            return (int) remaining;
        }
    }

    public boolean isSeekable() {
        return false;
    }

    public long seek(long pos) throws IOException {
        throw new IOException("Seeking not supported");
    }

    public long  position() throws IOException {
        return -1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getLabel() {
        return label;
    }

    public void skipToEnd() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        while (available() > 0) {
            skip(available());
        }
    }

    private long mark = -1;

    private String name = null;

    private String label = null;

    private String type = null;
}
