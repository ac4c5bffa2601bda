package app.client;

import java.io.IOException;
import java.util.Stack;

/**
 * Reuses string writers. A released writer is reset first, and dropped if that fails.
 */
public class WriterPool {
    private static Stack pool = new Stack();

    public static synchronized XmlWriter2 obtain() {
        return pool.isEmpty() ? new XmlWriter2() : (XmlWriter2) pool.pop();
    }

    public static synchronized void release(XmlWriter2 writer) {
        try {
            writer.reset();
            pool.push(writer);
        } catch (IOException e) {
        }
    }
}
