package arc.mf.client.util;

import com.google.gwt.core.client.GWT;

public class UnhandledException {

    /**
     * Passes the error, with its context, to the module's uncaught exception handler (the browser
     * console when none is set).
     */
    public static void report(String context, Throwable t) {
        GWT.reportUncaughtException(new Exception(context + ": " + t.getMessage(), t));
    }
}
