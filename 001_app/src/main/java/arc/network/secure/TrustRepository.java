package arc.network.secure;

import app.client.EmptyCredential;
import app.client.CredentialMarker;
import app.client.KeyTrustProvider;
import app.client.TrustManagerProvider;
import app.client.StoreTrustManager;

import javax.net.ssl.X509TrustManager;

public class TrustRepository implements TrustManagerProvider
{
   private final CredentialMarker entries;

   private final KeyTrustProvider trustStore;

   private X509TrustManager trustManager;

   public TrustRepository(KeyTrustProvider trustStore)
   {
      entries = new EmptyCredential();
      this.trustStore = trustStore;
      // Built once from the store given here, so getTrustManager returns this same instance on
      // every call.
      trustManager = new StoreTrustManager(this.trustStore);
   }

   /** Get the trust manager for this trust store. */
   public X509TrustManager getTrustManager()
   {
      return trustManager;
   }

}
