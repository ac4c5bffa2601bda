/*
 * Supplies an X509KeyManager for key and alias selection.
 */
package app.client;

import javax.net.ssl.X509KeyManager;

public interface KeyManagerProvider {
    X509KeyManager getKeyManager();
}
