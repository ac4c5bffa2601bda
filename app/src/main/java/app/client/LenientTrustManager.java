/*
 * Passes certificate checks and the issuer list through to a wrapped X509TrustManager, turning a
 * CertificateException into an IllegalStateException with the same message and cause. A rejected
 * chain still fails, but with an unchecked exception instead of the checked one the
 * X509TrustManager interface declares.
 */
package app.client;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

class LenientTrustManager implements X509TrustManager
{
  private final X509TrustManager delegate;

  public LenientTrustManager(X509TrustManager delegate)
  {
    this.delegate = delegate;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] certificates, String authType)
  {
    try
    {
      delegate.checkClientTrusted(certificates, authType);
    }
    catch (CertificateException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certificates, String authType)
  {
    try
    {
      delegate.checkServerTrusted(certificates, authType);
    }
    catch (CertificateException e)
    {
      throw new IllegalStateException(e.getMessage(), e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    return delegate.getAcceptedIssuers();
  }
}
