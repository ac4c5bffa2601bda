package app.client;

import java.io.IOException;

/**
 * The applet's session with its server (ServerConnector).
 */
public class ServerSession {

    /**
     * Opens the first connection to the server, through the proxy when there is one, and leaves
     * it in the pool for the first call. The session comes later, with the page's cookie.
     */
    public static void start() throws IOException {
        ServerConnector.openSession(null).disconnect();
    }
}
