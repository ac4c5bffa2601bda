/*
 * Acts as a certificate checker that copies each server chain it is handed into a field and
 * ignores client chains; clear drops the stored chain.
 */
package app.client;

import java.security.cert.X509Certificate;

/**
 * Records the certificate chain presented by the server.
 *
 */
public class CertificateStore implements CertificateChecker {

    //
    // *************** MEMBERS ***************
    //

    private X509Certificate[] trustedChain;

    //
    // *************** METHODS ***************
    //

    CertificateStore() {
    }

    public void checkClientTrusted(X509Certificate[] chain, String authType) {
        return; // Client certs not used
    }

    public synchronized void checkServerTrusted(X509Certificate[] chain, String authType) {
        // Each call builds a new array that replaces any earlier chain, so later changes to the
        // caller's array do not reach the stored copy.
        trustedChain = new X509Certificate[chain.length];
        for (int i=0; i<chain.length; i++) {
            trustedChain[i] = chain[i];
        }
    }

    public synchronized void clear() {
        this.trustedChain = null;
    }
}
