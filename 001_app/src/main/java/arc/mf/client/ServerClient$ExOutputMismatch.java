package arc.mf.client;

public class ServerClient$ExOutputMismatch
extends Exception {
    /**
     * For example, min 1, max 3 and actual 5 give "expects 1 to 3 output(s). 5 output(s)
     * supplied."
     */
    public ServerClient$ExOutputMismatch(String service, int min, int max, int actual) {
        super("Service " + service + " expects " + ServerClient$ExOutputMismatch.formatCount(min, max) + " output(s). " + String.valueOf(actual) + " output(s) supplied.");
    }

    public ServerClient$ExOutputMismatch(String service, int returns, int expected) {
        super("Service " + service + " returned " + String.valueOf(returns) + " output(s) when expected " + String.valueOf(expected));
    }

    /**
     * Equal bounds print a single number instead of a range.
     */
    private static String formatCount(int min, int max) {
        if (min == max) {
            return String.valueOf(min);
        }
        return String.valueOf(min) + " to " + String.valueOf(max);
    }
}
