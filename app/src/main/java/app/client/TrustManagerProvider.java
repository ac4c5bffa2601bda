/*
 * Supplies an X509TrustManager on request through its single method.
 */
package app.client;

import javax.net.ssl.X509TrustManager;

public interface TrustManagerProvider
{
  public X509TrustManager getTrustManager();
}
