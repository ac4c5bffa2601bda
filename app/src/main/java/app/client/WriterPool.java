package app.client;

import java.io.IOException;
import java.util.Stack;

/**
 * Reuses string writers. A released writer is reset first, and dropped if that fails.
 */
public class WriterPool {
    private static Stack pool = new Stack();

    public static synchronized XmlStringWriter obtain() {
        return pool.isEmpty() ? new XmlStringWriter() : (XmlStringWriter) pool.pop();
    }

    public static synchronized void release(XmlStringWriter writer) {
        try {
            writer.reset();
            pool.push(writer);
        } catch (IOException e) {
        }
    }
}
