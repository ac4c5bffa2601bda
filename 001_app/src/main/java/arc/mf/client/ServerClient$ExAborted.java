package arc.mf.client;

/**
 * Extends Throwable directly, so callers must catch or declare it.
 */
public class ServerClient$ExAborted
extends Throwable {
    public ServerClient$ExAborted() {
        super("Request aborted");
    }
}
