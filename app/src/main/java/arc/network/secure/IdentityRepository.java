/*
 * Wraps a KeyTrustProvider and exposes a single X509KeyManager, which KeyManagerAdapter builds
 * over it in the constructor, to serve as a KeyManagerProvider. Nested runtime exceptions report
 * an alias that already holds a matching identity or holds none.
 */
package arc.network.secure;

import app.client.EmptyCredential;
import app.client.CredentialMarker;
import app.client.KeyManagerAdapter;
import app.client.KeyManagerProvider;
import app.client.KeyTrustProvider;

import javax.net.ssl.X509KeyManager;

public class IdentityRepository implements KeyManagerProvider
{
   private final CredentialMarker entries;

   private final KeyTrustProvider keyStore;

   private X509KeyManager keyManager;

   public IdentityRepository(KeyTrustProvider keyStore)
   {
      entries = new EmptyCredential();
      this.keyStore = keyStore;
      // Built once here, so getKeyManager returns this same instance on every call.
      keyManager = new KeyManagerAdapter(this.keyStore);
   }

   /** Get the key manager for this identity store. */
   public X509KeyManager getKeyManager()
   {
      return keyManager;
   }

   /** Identity with alias already exists. */
   public static class ExIdentityAlreadyExists extends RuntimeException {
      public ExIdentityAlreadyExists(String alias) {
         // For alias "web" the message reads: Entry with alias 'web' already contains matching
         // identity.
         super(String.format("Entry with alias '%s' already contains " +
               "matching identity.", alias));
      }
   }

   /** Identity not found with alias. */
   public static class ExIdentityNotFound extends RuntimeException {
      public ExIdentityNotFound(String alias) {
         super(String.format("No X.509 identity found with alias '%s'.", alias));
      }
   }
}
