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
      // Built once from the store given here, so getKeyManager returns this same instance on every
      // call.
      keyManager = new KeyManagerAdapter(this.keyStore);
   }

   /** Get the key manager for this identity store. */
   public X509KeyManager getKeyManager()
   {
      return keyManager;
   }

}
