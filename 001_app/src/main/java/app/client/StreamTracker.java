package app.client;

import java.util.HashMap;
import java.util.Map;

/**
 * Counts the tracked streams that are currently open.
 *
 */
public class StreamTracker {
    /**
     * Only the count changes; obj and map are ignored. Each onOpen must be paired with one
     * onClose.
     */
    public static synchronized void onOpen (Object obj, Object map) {
        openCount++ ;
    }

    public static synchronized void onClose(Object obj, Object map) {
        openCount-- ;
    }


    private static int openCount = 0 ;
    private static Map registry = new HashMap();
}
