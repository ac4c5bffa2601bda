package app.client;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads text lines, such as an HTTP head, one byte at a time, so that nothing after them is taken
 * from the stream; inputStream() gives the rest.
 */
public class LineInputStream extends FilterInputStream {

    public LineInputStream(InputStream input) {
        super(input);
    }

    /**
     * A line without its CR LF, or null when the stream ends before any byte.
     */
    public String readLine() throws IOException {
        StringBuilder line = new StringBuilder();
        int c = in.read();
        if (c == -1) {
            return null;
        }
        while (c != -1 && c != '\n') {
            line.append((char) c);
            c = in.read();
        }
        int n = line.length();
        if (n > 0 && line.charAt(n - 1) == '\r') {
            line.setLength(n - 1);
        }
        return line.toString();
    }

    public InputStream inputStream() {
        return in;
    }
}
