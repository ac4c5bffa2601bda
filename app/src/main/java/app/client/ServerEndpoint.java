package app.client;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Describes the address and transport settings of a remote server.
 *
 */
public class ServerEndpoint {

    //
    // *************** MEMBERS ***************
    //

    /** A human readable context for the address, often a hostname/domain */
    private final String hostName;
    
    /** The resolved address, or null if resolution was deferred */
    private final InetAddress address;
    
    
    /** The port */
    private final int port;
    
    /**
     * The IP version used when resolving the host
     */
    private final int ipVersion;

    /** Whether the server is accessed over the web (http/https) */
    private final boolean webEnabled;

    /** An optional login identity name */
    private final String identityName;

    /** Use an encrypted transport */
    private final boolean encrypted;

    /** Verify the certificate of any peers (when encrypted) */
    private final boolean verifyPeer;

    /**
     * @param hostName human-readable text which gave rise to the address or null.
     * @param address the resolved address, or null if resolution was deferred
     */
    public ServerEndpoint(
            final String hostName,
            final InetAddress address,
            final int port,
            final int ipVersion,
            final boolean isWebEnabled,
            final String identityName,
            final boolean isEncrypted,
            final boolean verifyPeer) {
        
        this.hostName = hostName;
        this.address = address;
        this.port = port;
        this.ipVersion = ipVersion;
        this.webEnabled = isWebEnabled;
        this.identityName = identityName;
        this.encrypted = isEncrypted;
        this.verifyPeer = verifyPeer;
    }
    
    public ServerEndpoint withIpVersion(final int ipVersion) {
        return new ServerEndpoint(
                hostName, address, port, ipVersion,
                webEnabled, identityName, encrypted, verifyPeer);
    }

    
    public InetSocketAddress socketAddress() {
        return new InetSocketAddress(getInetAddress(), port);
    }

    public synchronized InetAddress getInetAddress() {
        return this.address;
    }
    
    public String getHostName() {
        if (hostName == null) {
            return socketAddress().getAddress().getCanonicalHostName();
        }
        return hostName;
    }

    public String getHostAddress() {
        return socketAddress().getAddress().getHostAddress();
    }
    
    public int getPort() {
        return socketAddress().getPort();
    }

    public URL getUrl() {
        URL url = null;
        if (webEnabled) {
            if (encrypted) {
                url = buildUrl("https", getHostName(), getPort());
            }
            else {
                url = buildUrl("http", getHostName(), getPort());
            }
        }
        return url;
    }

    private URL buildUrl(final String protocol, final String host, final int port) {
        try {
            return new URL(protocol, host, port, "/");
        }
        catch (MalformedURLException e) {
            // Can't really happen
            throw ErrorUtils.wrap(e);
        }
    }

    /**
     * Return the web access mode: 0 for none, 1 for http, 2 for https.
     * @return a mode.
     */
    public int getWebMode() {
        int mode = 0;
        if (webEnabled) {
            if (encrypted) {
                mode = 2; // TLS
            }
            else {
                mode = 1;
            }
        }
        return mode;
    }

    public boolean isWebEnabled() {
        return webEnabled;
    }

    public boolean isEncrypted() {
        return this.encrypted;
    }

    public boolean isVerifyPeer() {
        return this.verifyPeer;
    }

    public String getIdentityName() {
        return identityName;
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        final ServerEndpoint that = (ServerEndpoint)o;
        return ObjectUtils.nullSafeEquals(this.address, that.address) &&
               ObjectUtils.nullSafeEquals(this.hostName, that.hostName) &&
               this.port == that.port &&
               this.ipVersion == that.ipVersion &&
               this.verifyPeer == that.verifyPeer &&
               this.encrypted == that.encrypted &&
               this.webEnabled == that.webEnabled &&
               ObjectUtils.nullSafeEquals(this.identityName, that.identityName);
    }

    @Override
    public int hashCode() {
        return hostName == null ? address.hashCode() : hostName.hashCode();
    }

    @Override
    public String toString() {
        return "[" +
                "host=" + getHostName() +
                ", port=" + getPort() +
                ", encrypted=" + isEncrypted() +
                "]";
    }
}
