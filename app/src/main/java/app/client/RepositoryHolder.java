/*
 * Lazily builds one identity repository and one trust repository on a shared key provider made
 * from the key-store configuration, and hands them out through static getters.
 */
package app.client;

import arc.network.secure.IdentityRepository;
import arc.network.secure.TrustRepository;

/**
 * Singleton holder of security repositories
 *
 */
public class RepositoryHolder {

    //
    // *************** MEMBERS ***************
    //
    
    private static IdentityRepository identities;
    private static TrustRepository trusts;
    /**
     * Set only after both repositories are assigned, so both getters see a complete pair.
     */
    private static boolean initialized;

    //
    // *************** METHODS ***************
    //
    
    public synchronized static IdentityRepository getIdentities() {
        initialize();
        return identities;
    }

    public synchronized static TrustRepository getTrusts() {
        initialize();
        return trusts;
    }

    /**
     * Callers must hold the class lock, as both synchronized static getters do, so the build runs
     * once. If any step throws, initialized stays false and the next call tries again.
     */
    private static void initialize() {
        if (!initialized) {
            final ConfigLocator config = new ConfigLocator();
            final KeyStoreConfigReader configReader = new KeyStoreConfigReader(config);
            final KeyStoreProviderFactory factory = new KeyStoreProviderFactory();
            final ClientEnvironment env = configReader.createKeyStore();
            final KeyTrustProvider provider = factory.createProvider(env);
            identities = new IdentityRepository ( provider );
            trusts = new TrustRepository( provider );
            initialized = true;
        }
    }
}
