/*
 * Checks certificates against a trust manager fetched anew from a KeyTrustProvider on each call.
 * Both checks first refuse with ExEmptyTrustStore when the provider reports that it is not
 * available.
 */
package app.client;

import arc.network.secure.TrustRepository;

import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class StoreTrustManager implements X509TrustManager
{
  private final KeyTrustProvider provider;

  public StoreTrustManager(KeyTrustProvider provider)
  {
    this.provider = provider;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] certificates, String authType) throws CertificateException
  {
    if (!provider.isAvailable())
    {
      throw new TrustRepository.ExEmptyTrustStore();
    }

    provider.getTrustManager().checkClientTrusted(certificates, authType);
  }

  @Override
  public void checkServerTrusted(X509Certificate[] certificates, String authType) throws CertificateException
  {
    if (!provider.isAvailable())
    {
      throw new TrustRepository.ExEmptyTrustStore();
    }

    provider.getTrustManager().checkServerTrusted(certificates, authType);
  }

  @Override
  public X509Certificate[] getAcceptedIssuers()
  {
    // Unlike the two checks, this does not test availability before asking the provider.
    return provider.getTrustManager().getAcceptedIssuers();
  }
}
