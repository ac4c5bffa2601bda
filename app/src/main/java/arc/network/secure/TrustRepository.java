package arc.network.secure;

import app.client.EmptyCredential;
import app.client.CredentialMarker;
import app.client.KeyTrustProvider;
import app.client.TrustManagerProvider;
import app.client.StoreTrustManager;

import java.security.cert.CertificateException;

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

   /** Trust item with alias already exists exception */
   public static class ExTrustAlreadyExists extends RuntimeException {
      /**
       * Unchecked, so callers need not declare it. The alias is quoted in the message.
       */
      public ExTrustAlreadyExists(String alias) {
         super(String.format("Entry with alias '%s' already contains " +
               "matching certificate.", alias));
      }
   }

   /** Trust not found with alias exception */
   public static class ExTrustNotFound extends RuntimeException {
      /**
       * Unchecked, so callers need not declare it. The alias is quoted in the message.
       */
      public ExTrustNotFound(String alias) {
         super(String.format("No X.509 certificate found with alias '%s'.",
              alias));
      }
   }

   /** The trust store holds no certificate, so no server can be trusted. */
   public static class ExEmptyTrustStore extends CertificateException {
      public ExEmptyTrustStore() {
         super("The trust store holds no certificates.");
      }
   }
}
