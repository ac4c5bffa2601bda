package app.client;

import arc.exception.WrappedException;

import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Utility methods for use when processing errors and exceptions.
 */

public class ErrorUtils {

    /**
     * Rethrows a throwable such that it can be thrown from a method which does
     * not allow for any checked exceptions.
     * <p>
     * Errors and runtime exceptions are rethrown directly. Other throwables
     * are wrapped in a WrappedException.
     * 
     * @param t The throwable to rethrow.
     * @return Never returns normally.
     * @throws RuntimeException if the throwable is already a runtime exception.
     * @throws Error            if the throwable is already an error.
     */
    public static RuntimeException wrap(final Throwable t) {
        // Error is tested before RuntimeException. Checked throwables are the only ones that get
        // wrapped.
        if (t instanceof Error) {
            throw (Error) t;
        } else if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        } else {
            throw new WrappedException(t);
        }
    }

    /**
     * Rethrow the specified throwable <b>only</b> if it is an error.
     * <p>
     * If the throwable is an error, it is thrown; otherwise, no action is
     * taken.
     * 
     * @param t The throwable which may be an error.
     */
    public static void rethrowErrors(Throwable t) {
    	if (t instanceof Error) {
            throw (Error) t;
    	}
    }

    /**
     * Class name, then the message when it is not null, then the stack. Example:
     * "java.io.IOException: disk full: \nStack:\n...".
     */
    public static String describe(Throwable t) {
        String result = t.getClass().getName() + ": ";
        if (t.getMessage() != null) {
            result += t.getMessage() + ": ";
        }
        result += "\nStack:\n" + stackTraceOf(t);
        return result;
    }

    public static String stackTraceOf(Throwable t) {
        StringWriter w = new StringWriter();
        t.printStackTrace(new PrintWriter(w));
        String stack = w.toString();
        // Recurses through describe, so each cause in the chain is appended in turn under its own
        // "Cause:" heading.
        if (t.getCause() != null) {
            stack += "\nCause:\n";
            stack += describe(t.getCause());
        }
        return stack;
    }

    /**
     * Reports a throwable that is not passed on: its description goes to stderr.
     */
    public static void report(Throwable t) {
        System.err.println(describe(t));
    }
}
