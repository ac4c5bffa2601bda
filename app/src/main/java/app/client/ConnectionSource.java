/*
 * Wraps a server connection as the CompilerConfig handed to the file-system compiler.
 */
package app.client;

public class ConnectionSource implements CompilerConfig {

    private ServerConnection connection;

    public ConnectionSource(final ServerConnection connection) {
        this.connection = connection;
    }
}
