package app.client;

import java.io.IOException;
import java.io.InputStream;

/**
 * One part of a request: a type (null for the request XML), a length and the stream of the data.
 */
public class Packet {

    private String type;
    private long length;
    private InputStream stream;

    public Packet(String type, long length, InputStream stream) {
        this.type = type;
        this.length = length;
        this.stream = stream;
    }

    public String type() {
        return this.type;
    }

    public long length() {
        return this.length;
    }

    public InputStream stream() {
        return this.stream;
    }

    /**
     * This client sends every packet whole; mode 2 would flag a packet continued in the next.
     */
    public int mode() {
        return 1;
    }

    /**
     * Closes the data once it is sent.
     */
    public void finish() throws IOException {
        this.stream.close();
    }
}
