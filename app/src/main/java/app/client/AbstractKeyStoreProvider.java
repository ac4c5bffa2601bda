/*
 * Supplies X509 key and trust managers built from the KeyStore and password that a subclass
 * provides. Each manager is created on its first request under the object's lock, and the same
 * instance is returned on every later call. isAvailable tells whether any alias in the store holds
 * a certificate. Problems reading the store or building a manager are wrapped in
 * ExKeyStoreProblem.
 */
package app.client;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.util.Enumeration;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * Provides key and trust managers backed by a KeyStore.
 */
public abstract class AbstractKeyStoreProvider implements KeyTrustProvider {

    /**
     * The key manager we feed out.
     */
    private X509KeyManager keyManager;

    /**
     * The trust manager for SSL validation.
     */
    private X509TrustManager trustManager;

    /**
     * Load (if necessary) and return the keyStore.
     * 
     * @return
     */
    protected abstract KeyStore loadKeyStore();

    /**
     * Get the password protector..
     * 
     * @return
     */
    protected abstract PasswordProvider getPassword();

    /**
     * Does this KeyStore have a certificate entry?
     * 
     * @return
     */
    public boolean isAvailable() {

        KeyStore ks = loadKeyStore();

        // Search for a key just to prove it can be found.
        try {
            
            Enumeration aliases = loadKeyStore().aliases();
            while (aliases.hasMoreElements()) {

                String alias = (String) aliases.nextElement();
                // getCertificate gives null for an alias with no certificate, so the loop moves
                // on; an empty store falls through to false.
                Certificate c = ks.getCertificate(alias);

                if (c != null) {
                    return true;
                }
            }
        } catch (KeyStoreException e) {
            throw new ExKeyStoreProblem("Could not read from KeyStore", e);
        }
        
        return false;
    }

    public synchronized X509KeyManager getKeyManager() {
        // Check-then-create runs under the lock, so concurrent callers share one manager.
        if (keyManager == null) {
            keyManager = createKeyManager();
        }
        return keyManager;
    }

    private X509KeyManager createKeyManager() {

        try {

            KeyStore keyStore = loadKeyStore();

            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());

            // The password unlocks private key entries; the factory uses this one password for
            // every key in the store.
            factory.init(keyStore, getPassword().getPassword());

            // Only the first manager the factory returns is kept.
            return (X509KeyManager) factory.getKeyManagers()[0];

        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not create KeyManager", e);
        }
    }

    public synchronized X509TrustManager getTrustManager() {
        if (trustManager == null) {
            trustManager = createTrustManager();
        }
        return trustManager;
    }

    private X509TrustManager createTrustManager() {
        try {

            KeyStore keyStore = loadKeyStore();

            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());

            // Trust managers need no password: certificate entries in the same store act as the
            // trust anchors.
            factory.init(keyStore);

            return (X509TrustManager) factory.getTrustManagers()[0];
        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not create TrustManager", e);
        }
    }
}
