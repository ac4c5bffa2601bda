/*
 * Builds a fresh TLS SSLContext on each createSslContext call, asking the key and trust providers
 * for one manager each time. The null third argument to init leaves the random source to the
 * platform default.
 */
package app.client;

import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

public class SslContextFactory
{
  private final KeyManagerProvider keyProvider;
  private final TrustManagerProvider trustProvider;

  public SslContextFactory(KeyManagerProvider keyProvider, TrustManagerProvider trustProvider)
  {
    this.keyProvider = keyProvider;
    this.trustProvider = trustProvider;
  }

  public SSLContext createSslContext()
  {
    KeyManager[] keyManagers = new KeyManager[] {keyProvider.getKeyManager()};
    TrustManager[] trustManagers = new TrustManager[] {trustProvider.getTrustManager()};

    try
    {
      final SSLContext sslContext = SSLContext.getInstance("TLS");
      sslContext.init(keyManagers, trustManagers, null);
      return sslContext;
    }
    catch (final Exception e)
    {
      // Any failure from getInstance or init leaves as whatever ErrorUtils.wrap returns, so
      // callers see no checked exception.
      throw ErrorUtils.wrap(e);
    }
  }
}
