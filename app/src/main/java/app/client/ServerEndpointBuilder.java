/*
 * Collects server endpoint settings through chained setters and builds an endpoint, resolving the
 * host name to an address at build time. The defaults are web enabled, unencrypted, peer
 * verification on, IP version 0 and no identity name.
 */
package app.client;

import arc.network.HostAddress;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ServerEndpointBuilder {

    //
    // *************** MEMBERS ***************
    //
    
    private InetAddress address;
    
    /** A resolvable host name e.g. DNS name of IP address string */
    private String hostName;
    
    /**
     * Stays 0 unless setPort is called; the assert in setPort checks only when assertions are
     * enabled.
     */
    private int port;
    
    private int ipVersion = 0;
    
    private boolean webEnabled = true;
    
    private String identity = null;

    private boolean encrypted = false;

    private boolean verifyPeer = true;

    //
    // *************** METHODS ***************
    //
    
    public ServerEndpointBuilder setHostName(final String hostName) {
        this.hostName = hostName;
        return this;
    }

    public ServerEndpointBuilder setPort(final int port) {
        assert port>0 : "Not a valid port number";
        this.port = port;
        return this;
    }

    public ServerEndpointBuilder setEncrypted(final boolean encrypted) {
        this.encrypted = encrypted;
        return this;
    }
    
    /**
     * Requires exactly one of address or host name and throws if both or neither are set. A host
     * name alone is resolved with ipVersion; an unknown host is not an error but yields a null
     * address, which defers resolution.
     */
    private InetAddress resolveAddress() {
        
        if (this.address == null && this.hostName == null) {
            throw new RuntimeException("One of address or hostname must be specified.");
        }
        
        if (this.address == null) {
            
            try {

                return HostAddress.resolve(this.ipVersion, this.hostName);
            }
            // Defer Resolution
            catch(UnknownHostException e) {

            }
        }
        else if (this.hostName != null) {
            
            throw new RuntimeException("Only one of address or hostname can be specified.");
        }
        
        return this.address;
    }

    public ServerEndpoint build() {
        
        // Resolution runs on each build, so each endpoint gets the lookup result of that moment,
        // or null if the lookup failed.
        InetAddress address = resolveAddress();
        
        return new ServerEndpoint(
                 hostName,
                 address,
                  port,
                 ipVersion,
                webEnabled,
                  identity,
                 encrypted,
                 verifyPeer);
    }
}
