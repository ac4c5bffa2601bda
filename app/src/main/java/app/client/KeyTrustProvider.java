package app.client;

import javax.net.ssl.X509KeyManager;
import javax.net.ssl.X509TrustManager;

/**
 * A KeyTrustProvider supplies the key and trust managers for SSL connections.
 */
public interface KeyTrustProvider {
    /**
     * Returns true if this provider is able to supply key and trust managers.
     *
     * @return boolean  True if this provider is available
     */
    boolean isAvailable();

    /**
     * Optionally returns a key manager.
     *
     * @return X509KeyManager, or null. Determined by the provider.
     */
    X509KeyManager getKeyManager();

    /**
     * Returns an optional trust manager.
     *
     * @return optional X509TrustManager instance.
     */
    X509TrustManager getTrustManager();
}
