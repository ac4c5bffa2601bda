/*
 * Declares client and server certificate-chain checks with X509TrustManager's signatures but
 * without its checked exception.
 */
package app.client;

import java.security.cert.X509Certificate;

public interface CertificateChecker
{
  public void checkClientTrusted(X509Certificate[] certificates, String authType);
  public void checkServerTrusted(X509Certificate[] certificates, String authType);
}
