/*
 * Configures a client for one server endpoint, holding the address, credentials, session id and
 * transport that connections read back through the static accessors, and caching the server's
 * service definitions. Pooling starts off and is turned on by enablePooling; createConnection
 * builds a RemoteServerClient over this object. Network setup runs once, on the first
 * construction. loadServices fills the definition map from the system.service.describe reply, and
 * buildSslContext assembles the trust chain for secure connections.
 */
package arc.mf.client;

import app.client.CertificateChecker;
import app.client.CheckingTrustManagerFactory;
import app.client.RemoteServerClient;
import app.client.RepositoryHolder;
import app.client.ServerConnection;
import app.client.ServerEndpoint;
import app.client.ServiceDefinition;
import app.client.SocketTransport;
import app.client.SslContextFactory;
import app.client.TrustManagerProvider;
import app.client.TrustManagerProviderWrapper;
import app.client.XmlElement;
import arc.exception.TransientIOFailure;
import arc.network.Network;
import arc.network.secure.IdentityRepository;
import arc.network.transport.TransportLayer;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.net.ssl.SSLContext;

public class RemoteServer
extends ServerClient {
    private final ServerEndpoint serverInfo;
    private TransportLayer transport;
    private String host;
    private InetSocketAddress address;
    private String username;
    private String password;
    private String sessionId = null;
    private boolean servicesLoaded;
    private Map services = null;
    /**
     * Guards initNetwork so the service URL is set only once, however many instances are built.
     */
    private static boolean networkInitialized = false;

    public RemoteServer(ServerEndpoint info) {
        // Named after the endpoint's host name, with pooling off until enablePooling is called.
        super(info.getHostName(), false);
        this.transport = SocketTransport.INSTANCE;
        this.serverInfo = info;
        this.host = null;
        this.address = null;
        this.username = null;
        this.password = null;
        this.servicesLoaded = false;
        RemoteServer.initNetwork();
    }

    public void enablePooling() {
        super.setPooling(true);
    }

    public boolean hasHost() {
        if (this.host == null) {
            return false;
        }
        return true;
    }

    /**
     * Also sets host from the address, which makes hasHost true; InetSocketAddress.getHostName may
     * do a reverse lookup when the address was built from an IP.
     */
    public void setAddress(InetSocketAddress ad) {
        this.host = ad.getHostName();
        this.address = ad;
    }

    public void setCredentials(String username, String pwd) {
        this.username = username;
        this.password = pwd;
    }

    public void setSessionId(String id) {
        this.sessionId = id;
    }

    public ServerEndpoint getServerInfo() {
        return this.serverInfo;
    }

    @Override
    public ServerConnection createConnection() throws IOException {
        return new RemoteServerClient(this, null);
    }

    /**
     * Fetches definitions only when reload is set or none were loaded yet, and reload also sends
     * <reload>true</reload> as the argument. Definitions are keyed by name, so a later service
     * with the same name replaces an earlier one.
     */
    public synchronized void loadServices(ServerConnection connection, boolean reload) throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, XmlDoc.ExInvalidPathSyntax, ExSyntaxError, IOException {
        if (reload || !this.servicesLoaded) {
            if (this.services == null) {
                this.services = new HashMap();
            }
            // The map is cleared before the call, so a failing call leaves it empty, to be fetched
            // again by the next call.
            this.services.clear();
            this.servicesLoaded = false;
            String args = reload ? "<reload>true</reload>" : null;
            Vector<XmlElement> services = (Vector<XmlElement>)connection.executeWithAttachment("system.service.describe", args, null, null).selectElements("service");
            for (XmlElement element : services) {
                ServiceDefinition def = new ServiceDefinition(element);
                this.services.put(def.getName(), def);
            }
            this.servicesLoaded = true;
        }
    }

    private static synchronized void initNetwork() {
        if (networkInitialized) {
            return;
        }
        Network.setUrl("/__mflux_svc__/");
        networkInitialized = true;
    }

    /**
     * Starts from the shared identity and trust repositories; with SSL enabled the trusts are
     * wrapped first and a checker then wraps the result, so with both set the chain is
     * CheckingTrustManagerFactory over TrustManagerProviderWrapper over the repository trusts.
     */
    private static SSLContext buildSslContext(boolean enableSSL, CertificateChecker checker) {
        IdentityRepository identities = RepositoryHolder.getIdentities();
        TrustManagerProvider trusts = RepositoryHolder.getTrusts();
        if (enableSSL) {
            trusts = new TrustManagerProviderWrapper(trusts);
        }
        if (checker != null) {
            trusts = new CheckingTrustManagerFactory(trusts, checker);
        }
        return new SslContextFactory(identities, trusts).createSslContext();
    }

    /**
     * Each static accessor returns the client's stored value as is, which is null for address,
     * username, password or session id until it is set.
     */
    public static ServerEndpoint getServerInfo(RemoteServer client) {
        return client.serverInfo;
    }

    public static InetSocketAddress getAddress(RemoteServer client) {
        return client.address;
    }

    public static String getSessionId(RemoteServer client) {
        return client.sessionId;
    }

    public static String getUsername(RemoteServer client) {
        return client.username;
    }

    public static String getPassword(RemoteServer client) {
        return client.password;
    }

    public static SSLContext createSslContext(boolean enableSSL, CertificateChecker checker) {
        return RemoteServer.buildSslContext(enableSSL, checker);
    }

    public static TransportLayer getTransport(RemoteServer client) {
        return client.transport;
    }

    public static class ExConnect
    extends TransientIOFailure {
        private InetSocketAddress address;

        /**
         * Keeps the endpoint's socket address; the message names host address and port and appends
         * the cause's message when a cause is given, as in "Cannot connect to server H using port
         * P: reason".
         */
        public ExConnect(ServerEndpoint serverInfo, Throwable cause) {
            super(ExConnect.getMessage(serverInfo, cause), cause);
            this.address = serverInfo.socketAddress();
        }

        private static String getMessage(ServerEndpoint serverInfo, Throwable cause) {
            String str = "Cannot connect to server " + serverInfo.getHostAddress() + " using port " + serverInfo.getPort();
            if (cause != null) {
                str = str + ": " + cause.getMessage();
            }
            return str;
        }
    }
}
