package app.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the tracked streams that are currently open.
 *
 */
public class StreamTracker {
    /**
     * Only the count changes; stream and file are ignored. Each onOpen must be paired with one
     * onClose.
     */
    public static synchronized void onOpen (Object stream, Object file) {
        openCount++ ;
    }

    public static synchronized void onClose(Object stream, Object file) {
        openCount-- ;
    }


    private static int openCount = 0 ;
    private static Map registry = new HashMap();
}
