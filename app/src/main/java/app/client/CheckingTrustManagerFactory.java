package app.client;

import javax.net.ssl.X509TrustManager;

/**
 * CheckingTrustManagerFactory takes a 'standard' trust manager provider, and adds
 * support for a CertificateChecker.  Not only does the resulting trustmanager
 * delegate the checkServerTrusted and checkClientTrusted methods to the underlying
 * TrustManager, but it passes them on to CertificateChecker as well.
 */
public class CheckingTrustManagerFactory implements TrustManagerProvider {

    public CheckingTrustManagerFactory(TrustManagerProvider delegate, CertificateChecker checker) {
        this.delegate = delegate;
        this.checker = checker;
    }
    
    /**
     * Each call wraps a new trust manager from the delegate, and every one created shares the same
     * checker.
     */
    public X509TrustManager getTrustManager() {
        return new CheckingTrustManager(
                delegate.getTrustManager(), checker); 
    }

    private final TrustManagerProvider delegate;
    private final CertificateChecker checker;
}
