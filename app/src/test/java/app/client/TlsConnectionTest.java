/*
 * Builds key stores with the JDK's keytool, starts the server from stub.server.Server over TLS
 * with one of them, and connects through RemoteServer under different trust stores. Each case
 * points the arcitecta.config system property at its own folder and clears RepositoryHolder's
 * initialized flag by reflection, so that the next connection reads that folder's
 * key-store-properties.xml and not a store loaded for an earlier case. The property's earlier
 * value is put back after all tests.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.RemoteServer;
import arc.network.secure.ExKeyStoreProblem;
import arc.network.secure.TrustRepository;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.security.cert.CertificateException;

import javax.net.ssl.SSLException;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * RemoteServer over TLS to the server stand-in serving a key pair made for the run; the trust store
 * comes from key-store-properties.xml in the config folder (the config folder's system property).
 */
class TlsConnectionTest {

    static File dir;
    static int port;
    static String savedConfig;

    static void keytool(String... args) throws Exception {
        String[] cmd = new String[args.length + 1];
        cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, cmd, 1, args.length);
        // keytool runs in dir, so the relative store and certificate paths it is given resolve
        // there; an exit code other than 0 fails the setup.
        assertEquals(0, new ProcessBuilder(cmd).directory(dir).inheritIO().start().waitFor());
    }

    static void keyPair(String store, String name) throws Exception {
        // Each pair is stored under the alias "server" in a PKCS12 store with the password
        // "server-pw" and is valid for two days.
        keytool("-genkeypair", "-alias", "server", "-keyalg", "RSA", "-dname", "CN=" + name, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", store, "-storepass", "server-pw");
    }

    @BeforeAll
    static void startServer() throws Exception {
        dir = Files.createTempDirectory("tls").toFile();
        keyPair("server.p12", "127.0.0.1");
        keytool("-exportcert", "-alias", "server", "-keystore", "server.p12", "-storepass", "server-pw", "-file", "server.cer");
        // trust.p12 ends up holding only the server's exported certificate, so it trusts that
        // server and no other.
        keytool("-importcert", "-noprompt", "-alias", "server", "-file", "server.cer", "-storetype", "PKCS12",
                "-keystore", "trust.p12", "-storepass", "trust-pw");
        new File(dir, "other").mkdir();
        // This store holds a different certificate; used as a trust store, it does not cover the
        // server.
        keyPair("other/other.p12", "other");
        port = ServerConnectionTest.freePort();
        stub.server.Server.main(new String[] {"--port", String.valueOf(port), "--static", dir.getPath(), "--users",
                "../stubs/server/users.conf", "--tls-keystore", new File(dir, "server.p12").getPath(), "--tls-password", "server-pw"});
        // The property is saved here, before any test changes it, so that restoreConfig can put it
        // back.
        savedConfig = System.getProperty("arcitecta.config");
    }

    @AfterAll
    static void restoreConfig() {
        if (savedConfig == null) {
            System.clearProperty("arcitecta.config");
        } else {
            System.setProperty("arcitecta.config", savedConfig);
        }
    }

    /** Points the config folder at dir/config, writes key-store-properties.xml (unless null) and lets RepositoryHolder read it afresh. */
    static RemoteServer server(String config, String keyStoreProperties) throws Exception {
        File folder = new File(dir, config);
        folder.mkdirs();
        if (keyStoreProperties != null) {
            Files.writeString(new File(folder, "key-store-properties.xml").toPath(), keyStoreProperties);
        }
        System.setProperty("arcitecta.config", folder.getPath());
        Field f = RepositoryHolder.class.getDeclaredField("initialized");
        f.setAccessible(true);
        // Without this reset, RepositoryHolder would go on using the store it loaded first, and
        // the later cases would not see their own properties.
        f.setBoolean(null, false);
        return new RemoteServer(new ServerEndpointBuilder().setHostName("127.0.0.1").setPort(port).setEncrypted(true).build());
    }

    static String properties(String store, String password) {
        // Stores are given by absolute path under dir, with PKCS12 as their type.
        return "<properties><type>PKCS12</type><file>" + new File(dir, store).getPath() + "</file><password>" + password
               + "</password></properties>";
    }

    static Throwable cause(Throwable t, Class type) {
        // Walks the cause chain and returns the first throwable of the given type, or null when
        // there is none.
        while (t != null && !type.isInstance(t)) {
            t = t.getCause();
        }
        return t;
    }

    @Test
    void trustedServerAnswers() throws Exception {
        ServerConnection conn = ServerConnectionTest.session(server("trusted", properties("trust.p12", "trust-pw")));
        // A command runs over the encrypted connection and its reply is read, so the whole TLS
        // round trip is exercised, not only the handshake.
        assertEquals("data", conn.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
        conn.disconnect();
    }

    @Test
    void untrustedServerIsRefused() throws Exception {
        // No key-store-properties.xml: the default store (config/certs) does not exist and is empty.
        RemoteServer empty = server("empty", null);
        SSLException e = assertThrows(SSLException.class, empty::acquireConnection);
        assertTrue(cause(e, TrustRepository.ExEmptyTrustStore.class) != null, e.toString());

        // A store that holds another certificate: the store's trust manager rejects the chain.
        RemoteServer other = server("untrusted", properties("other/other.p12", "server-pw"));
        e = assertThrows(SSLException.class, other::acquireConnection);
        // The store here is not empty, so the refusal must come from the chain check and not from
        // the empty-store case.
        assertNull(cause(e, TrustRepository.ExEmptyTrustStore.class));
        assertTrue(cause(e, CertificateException.class) != null, e.toString());

        // The right store with a wrong password cannot be loaded.
        RemoteServer locked = server("locked", properties("trust.p12", "wrong"));
        e = assertThrows(SSLException.class, locked::acquireConnection);
        // A store that cannot be loaded surfaces as ExKeyStoreProblem inside the SSLException.
        assertTrue(cause(e, ExKeyStoreProblem.class) != null, e.toString());
    }
}
