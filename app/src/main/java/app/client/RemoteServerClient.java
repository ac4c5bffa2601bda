/*
 * Connects a client session to a remote server, either by writing messages straight onto a
 * transport link or, when the server is web enabled, by sending HTTP requests over that link.
 * reconnect closes any old link, builds an SSL context when the endpoint is encrypted, and opens
 * either a direct or a proxied link; the constructor calls it once. sendPacket and receiveReply
 * share the reconnectPending flag. An IO failure, a final reply, or a multi-part web send more
 * than ten seconds after the last connection sets it, and the next send reconnects before writing.
 * IO failures come back as ExRetry so the caller can resend.
 */
package app.client;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.network.Network;
import arc.network.Network.ExIO;
import arc.network.transport.TransportLayer;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import javax.net.ssl.SSLContext;

public class RemoteServerClient extends ServerConnection {
    
    //
    // *************** MEMBERS ***************
    //
    
    private final CertificateStore  trustStore = new CertificateStore();

    private InetAddress remoteAddress;
    /**
     * Text of the current remote address, returned as the extra cache key so that cached state is
     * tied to the address of the link.
     */
    private String description;
    /**
     * Set once from the endpoint's web flag; it chooses HTTP sending over direct message writes,
     * and it alone enables the idle check.
     */
    private boolean networked;
    private int webMode;
    private Link connection;
    private boolean reconnectPending;
    /**
     * Time of the last successful connect or HTTP send; -1 until the constructor's reconnect
     * finishes.
     */
    private long lastConnectMillis;

    final RemoteServer server;
    
    //
    // *************** METHODS ***************
    //
    
    private RemoteServerClient(final RemoteServer server) throws IOException {
        
        super(server);
        
        this.server = server;
        reconnectPending = false;
        lastConnectMillis = -1;
        description = null;
        networked = RemoteServer.getServerInfo(server).isWebEnabled();
        webMode = RemoteServer.getServerInfo(server).getWebMode();
        // The link is opened during construction, so a new client is either connected or the
        // constructor throws.
        reconnect();
    }
    
    @Override
    protected synchronized String getCacheKeyExtra() {
        // Holds the address text from the most recent reconnect; onDisconnect leaves it as it was.
        return description;
    }
    
    @Override
    protected synchronized void onDisconnect(final boolean duringConnect) throws IOException {
        // The null check makes repeated disconnects harmless; remoteAddress is cleared along with
        // the link, but description is kept.
        if(connection!=null) {
            connection.close();
            connection = null;
            remoteAddress = null;
        }
    }

    /**
     * Here: write a packet.
     */
    @Override
    protected void sendPacket(final MultiPartRequest packet, TraversalListener listener)
            throws ServerClient.ExRetry, IOException {
        
        // Only multi-part packets in web mode trigger the idle check: if more than 10000 ms have
        // passed since the last connect or send, the link is renewed first, so a send 12 s after
        // the previous one reconnects.
        if (!reconnectPending && networked && packet.partCount() > 1) {
            // check if need reconnect
            if (System.currentTimeMillis() - lastConnectMillis > 10000) {
                reconnectPending = true;
            }
        }
        if (reconnectPending) {
            reconnect();
        }
        try {
            if (networked) {
                // A non-null proxy address tells sendHttp to route the request through the proxy.
                final boolean useProxy = RemoteServer.getAddress(server) != null;
                final String host = RemoteServer.getServerInfo(server).getHostName();
                final int port = RemoteServer.getServerInfo(server).getPort();
                // Uses the session id once one exists, and otherwise the endpoint's configured
                // identity name.
                final String identity = RemoteServer.getSessionId(server) == null 
                        ? RemoteServer.getServerInfo(server).getIdentityName() 
                        : RemoteServer.getSessionId(server);
                Network.sendHttp(
                        host, 
                        port, 
                        webMode, useProxy, RemoteServer.getUsername(server), RemoteServer.getPassword(server), identity, connection, packet, listener);
                // The idle timer is refreshed only after an HTTP send succeeds; direct writes
                // leave it unchanged.
                lastConnectMillis = System.currentTimeMillis();
            } else {
                Network.writeMessage(connection, packet);
            }
        } catch (ExIO e) {
            // mark for reconnect and let the request be retried
            reconnectPending = true;
            throw new ServerClient.ExRetry(e);
        }
    }

    @Override
    protected ReplyReader receiveReply() throws ServerClient.ExRetry {
        if (networked) {
            try {
                if (connection == null) {
                    // A link torn down by onDisconnect leaves connection null; reporting ExRetry
                    // here lets the caller retry instead of reading from a null link.
                    throw new ServerClient.ExRetry(new Exception("Connection closed."));
                }
                ReplyReader reply = Network.readReply(connection.getInputStream());
                // Setting the flag now makes the next sendPacket open a fresh link before it
                // writes.
                if (reply.isLast()) {
                    // connection is to close.
                    reconnectPending = true;
                }
                return reply;
            } catch (ExIO e) {
                reconnectPending = true;
                throw new ServerClient.ExRetry(e);
            }
        } else {
            // In direct mode the raw input stream is wrapped and returned, with none of the
            // reconnect bookkeeping.
            return Network.wrapStream(connection.getInputStream());
        }
    }

    @Override
    protected void onConnected(final ServerConnection conn, final boolean forNestedConnection)
            throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized,
            ExNotConnected, ExServer, ExSessionInvalid, ExInvalidPathSyntax,
            ExSyntaxError, IOException {
        
        if (ServerClient.isInitialized()) {
            // Skipped while ServerClient is not yet initialized.
            server.loadServices(conn, false);
        }
    }
    
    /**
     * Closes any existing connection and opens a new one to the server.
     * 
     * @throws IOException
     */
    private void reconnect() throws IOException {
        // The old link is closed before any new one is opened; true marks this as a disconnect
        // made during a connect.
        onDisconnect(true);
        InetSocketAddress socketAddress = server.getServerInfo().socketAddress();
        InetSocketAddress proxyAddress = RemoteServer.getAddress(server);
        
        // Worry about SSL
        trustStore.clear();
        SSLContext sslContext = null;
        if ( RemoteServer.getServerInfo(server).isEncrypted() ) {
            // The store is handed to the SSL context as its certificate checker, together with the
            // peer-verification setting.
            sslContext = RemoteServer.createSslContext(
                    RemoteServer.getServerInfo(server).isVerifyPeer(), 
                    trustStore);
        }
        
        try {
            if (proxyAddress == null) {
                connection = RemoteServer.getTransport(server).connect(
                        socketAddress.getAddress(),
                        socketAddress.getPort(),
                        RemoteServer.getServerInfo(server).isEncrypted(),
                        sslContext);
            }
            else {
            
                connection = RemoteServer.getTransport(server).connectViaProxy(
                    socketAddress.getAddress(), socketAddress.getPort(),
                    // The JVM's ProxySelector may give the proxy unresolved: resolved here.
                    InetAddress.getByName(proxyAddress.getHostString()),  proxyAddress.getPort(),
                    RemoteServer.getUsername(server),       RemoteServer.getPassword(server),
                    RemoteServer.getServerInfo(server).isEncrypted(),
                    sslContext
                );
            }
        } catch (TransportLayer.ExConnect e) {
            // Rewraps the transport failure with the endpoint info and the original cause.
            throw new RemoteServer.ExConnect(RemoteServer.getServerInfo(server),e.getCause());
        }
        // Reached only after a successful connect, which then clears the pending flag and restarts
        // the idle timer.
        remoteAddress = connection.getAddress();
        description = remoteAddress.toString();
        reconnectPending = false;
        lastConnectMillis = System.currentTimeMillis();
    }

    /**
     * Public entry point; the marker argument is not used and only tells this signature apart from
     * the private constructor.
     */
    public RemoteServerClient(final RemoteServer server, final ConstructorMarker marker) throws IOException {
        this(server);
    }
}
