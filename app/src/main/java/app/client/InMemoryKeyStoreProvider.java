package app.client;

import arc.network.secure.ExKeyStoreProblem;

import java.security.KeyStore;

/**
 * An in-memory KeyStore provider.
 */
public class InMemoryKeyStoreProvider extends AbstractKeyStoreProvider {

    /**
     * The type of store we are dealing with eg PKCS12
     */
    private final String type;

    /**
     * The password source for this KeyStore
     */
    private final PasswordProvider password;

    /**
     * The stored KeyStore content.
     */
    private KeyStore keyStore;

    /**
     * Create a local in memory keyStore of the given type for temporary use
     * 
     * @param type
     *                The KeyStore type eg "PKCS12"
     */
    public InMemoryKeyStoreProvider(String type) {
        this.type = type;
        this.password = new CharSource();
    }

    @Override
    protected synchronized KeyStore loadKeyStore() {
        if (keyStore == null) {
            keyStore = createKeyStore();
        }
        return keyStore;
    }

    @Override
    protected PasswordProvider getPassword() {
        return this.password;
    }

    private KeyStore createKeyStore() {

        try {

            KeyStore ks = KeyStore.getInstance(this.type);
            ks.load(null, null);

            return ks;

        } catch (Exception e) {
            throw new ExKeyStoreProblem("Could not open KeyStore", e);
        }
    }
}
