package arc.mf.client;

/**
 * The message quotes the unregistered type name.
 */
public class ServerClient$ExUnregisteredType
extends Exception {
    public ServerClient$ExUnregisteredType(String type) {
        super("The data type '" + type + "' has not be registered");
    }
}
