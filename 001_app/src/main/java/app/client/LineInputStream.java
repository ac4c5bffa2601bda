package app.client;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the lines of an HTTP header from a stream, a byte at a time, so that the stream is left
 * at the first byte after them.
 */
public class LineInputStream {

    private InputStream in;

    public LineInputStream(InputStream in) {
        this.in = in;
    }

    /**
     * @return the next line without its line end, or null at the end of the stream
     */
    public String readLine() throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b = this.in.read();
        if (b == -1) {
            return null;
        }
        while (b != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
            b = this.in.read();
        }
        return line.toString("ISO-8859-1");
    }

    /**
     * @return the stream, at the first byte not read as a line
     */
    public InputStream inputStream() {
        return this.in;
    }
}
