/*
 * Each getTrustManager call asks the wrapped provider for a trust manager and wraps it in
 * LenientTrustManager, so certificate rejections surface as IllegalStateException.
 */
package app.client;

import javax.net.ssl.X509TrustManager;

public class TrustManagerProviderWrapper implements TrustManagerProvider
{
  private final TrustManagerProvider delegate;

  public TrustManagerProviderWrapper(TrustManagerProvider delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public X509TrustManager getTrustManager()
  {
    return new LenientTrustManager(delegate.getTrustManager());
  }
}
