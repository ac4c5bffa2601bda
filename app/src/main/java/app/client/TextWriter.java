package app.client;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;

/**
 * Writes text to a stream as UTF-8.
 */
public class TextWriter extends OutputStreamWriter {

    public TextWriter(OutputStream out) {
        super(out, StandardCharsets.UTF_8);
    }
}
