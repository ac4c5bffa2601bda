package arc.mf.client;

/**
 * The message quotes the requested service name.
 */
public class ServerClient$ExServiceNotFound
extends Exception {
    public ServerClient$ExServiceNotFound(String serviceName) {
        super("There is no service '" + serviceName + "'");
    }
}
