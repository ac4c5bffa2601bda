package arc.mf.client;

import arc.exception.TransientIOFailure;

/**
 * A transient failure. When a reason is given, it follows the fixed prefix.
 */
public class ServerClient$ExIO
extends TransientIOFailure {
    public ServerClient$ExIO() {
        super("Communication error with server");
    }

    public ServerClient$ExIO(String reason) {
        super("Communicaton error with server: " + reason);
    }
}
