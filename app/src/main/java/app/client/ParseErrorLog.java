package app.client;

import java.util.Vector;

/**
 * The warnings and errors a parser reported during one parse, each as "where: level: message".
 */
public class ParseErrorLog {
    private Vector entries = new Vector();

    public void clear() {
        entries.clear();
    }

    public void addWarning(String where, String msg) {
        entries.add(where + ": warning: " + msg);
    }

    public void addError(String where, String msg) {
        entries.add(where + ": error: " + msg);
    }

    public void addFatalError(String where, String msg) {
        entries.add(where + ": fatal error: " + msg);
    }

    /**
     * The entries one to a line, or null when there are none.
     */
    public String getMessage() {
        return entries.isEmpty() ? null : String.join("\n", entries);
    }
}
