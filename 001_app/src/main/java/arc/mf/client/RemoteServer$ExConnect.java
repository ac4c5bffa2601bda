package arc.mf.client;

import app.client.ServerEndpoint;
import arc.exception.TransientIOFailure;

import java.net.InetSocketAddress;

/**
 * A transient failure that records the socket address it could not reach.
 */
public class RemoteServer$ExConnect
extends TransientIOFailure {
    private InetSocketAddress address;

    public RemoteServer$ExConnect(ServerEndpoint serverInfo, Throwable cause) {
        super(RemoteServer$ExConnect.getMessage(serverInfo, cause), cause);
        this.address = serverInfo.socketAddress();
    }

    private static String getMessage(ServerEndpoint serverInfo, Throwable cause) {
        String str = "Cannot connect to server " + serverInfo.getHostAddress2() + " using port " + serverInfo.getPort2();
        // The cause's message is appended after a colon, for example "... using port 443:
        // Connection refused".
        if (cause != null) {
            str = str + ": " + cause.getMessage();
        }
        return str;
    }
}
