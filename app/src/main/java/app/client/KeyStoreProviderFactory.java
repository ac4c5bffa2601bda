package app.client;

import java.io.File;
import java.security.KeyStore;

/**
 *
 * KeyStoreProviderFactory acts as a factory which supports various requested
 * KeyStore Types and creates the corresponding KeyStoreProvider.
 */
public class KeyStoreProviderFactory {

    /**
     * Creates the appropriate KeyStoreProvider given the particular
     * KeyStore type as specified in the passed Environment.
     * KeyStore.getDefaultType() is used if no type was
     * specified in the passed environment.
     *
     * @param environment ClientEnvironment
     * @return KeyTrustProvider KeyTrustProvider
     */
    public KeyTrustProvider createProvider(ClientEnvironment environment) {
        String keyStoreType = environment.getKeyStoreType();
        // A missing type falls back to the JVM's default keystore type.
        if ( keyStoreType == null ) {
            keyStoreType = KeyStore.getDefaultType();
        }

        AbstractKeyStoreProvider keyStoreProvider;

        // KeychainStore gets the in-memory provider without a key store file or password. Every
        // other type uses the file-based provider.
        if ( isKeychainStore(keyStoreType) ) {
            keyStoreProvider = new InMemoryKeyStoreProvider(keyStoreType);
        }
        else {
            File file = environment.getKeyStoreFile();
            PasswordProvider password = environment.getPassword();
            keyStoreProvider = new FileKeyStoreProvider(keyStoreType, file, password);
        }

        return keyStoreProvider;
    }

    private boolean isKeychainStore(String keyStoreType) {
        // Exact, case-sensitive match.
        return "KeychainStore".equals(keyStoreType);
    }
}
