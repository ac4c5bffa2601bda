package app.client;

import arc.http.HttpRequest;

import java.io.IOException;

/**
 * Reads HTTP headers off a stream.
 */
public class StreamDrainer {

    /**
     * Reads the start line and the header fields, up to the empty line that ends them; the start
     * line is not kept.
     *
     * @return the header, or null when the stream ends before a start line
     */
    public static HttpRequest readHeader(LineInputStream in) throws IOException {
        String line = in.readLine();
        if (line == null) {
            return null;
        }
        HttpRequest header = new HttpRequest();
        line = in.readLine();
        while (line != null && line.length() > 0) {
            int colon = line.indexOf(':');
            if (colon > 0) {
                header.addHeader(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
            }
            line = in.readLine();
        }
        return header;
    }
}
