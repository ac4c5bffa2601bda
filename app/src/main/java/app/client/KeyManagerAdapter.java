/*
 * Implements X509KeyManager by forwarding every call to whichever key manager the provider returns
 * at that moment. Because the manager is looked up again on each call, a change on the provider's
 * side applies to later alias and key requests without replacing this adapter.
 */
package app.client;

import java.net.Socket;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509KeyManager;

public class KeyManagerAdapter implements X509KeyManager {

    private final KeyTrustProvider provider;

    public KeyManagerAdapter(KeyTrustProvider provider) {
        this.provider = provider;
    }

    @Override
    public String[] getClientAliases(String s, Principal[] principals) {
        // Each method repeats this lookup, so a null manager from the provider would surface as a
        // NullPointerException.
        return provider.getKeyManager().getClientAliases(s, principals);
    }

    @Override
    public String chooseClientAlias(String[] strings, Principal[] principals, Socket socket) {
        return provider.getKeyManager().chooseClientAlias(strings, principals, socket);
    }

    @Override
    public String[] getServerAliases(String s, Principal[] principals) {
        return provider.getKeyManager().getServerAliases(s, principals);
    }

    @Override
    public String chooseServerAlias(String s, Principal[] principals, Socket socket) {
        return provider.getKeyManager().chooseServerAlias(s, principals, socket);
    }

    @Override
    public X509Certificate[] getCertificateChain(String s) {
        return provider.getKeyManager().getCertificateChain(s);
    }

    @Override
    public PrivateKey getPrivateKey(String s) {
        return provider.getKeyManager().getPrivateKey(s);
    }
}
