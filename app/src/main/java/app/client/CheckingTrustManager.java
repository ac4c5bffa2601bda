/*
 * Adds a second check to an X509TrustManager. Each client or server chain goes first to the
 * delegate and then to the CertificateChecker, so a CertificateException from either one rejects
 * it, and the checker is not consulted when the delegate throws. Accepted issuers come from the
 * delegate alone.
 */
package app.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class CheckingTrustManager implements X509TrustManager {

    public CheckingTrustManager(final X509TrustManager delegate, CertificateChecker checker) {
        this.delegate = delegate;
        this.checker = checker;
    }

    public void checkClientTrusted(X509Certificate[] x509Certificates, String authType)
        throws CertificateException {
        this.delegate.checkClientTrusted(x509Certificates, authType);
        checker.checkClientTrusted(x509Certificates, authType);
    }

    public void checkServerTrusted(X509Certificate[] x509Certificates, String authType)
        throws CertificateException {
        this.delegate.checkServerTrusted(x509Certificates, authType);
        checker.checkServerTrusted(x509Certificates, authType);
    }

    public X509Certificate[] getAcceptedIssuers() {
        return this.delegate.getAcceptedIssuers();
    }

    private final X509TrustManager delegate;
    private final CertificateChecker checker;
}
