package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.RemoteServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The applet's server set-up (ServerConnection.configure, ServerSession, setHttpCookie,
 * ProxyAuthCheck, setProxyUser) against the server stand-in, directly and through tinyproxy on
 * loopback asking for Basic credentials.
 */
class ServerConnectorTest {

    static int port;
    static Process proxy;
    static InetSocketAddress proxyAddress;

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void start() throws Exception {
        port = freePort();
        stub.server.Server.main(new String[] {"--port", String.valueOf(port), "--static",
                Files.createTempDirectory("static").toString(), "--users", "../stubs/server/users.conf"});
        proxyAddress = new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort());
        File conf = File.createTempFile("tinyproxy", ".conf");
        Files.writeString(conf.toPath(), "Port " + proxyAddress.getPort() + "\nListen 127.0.0.1\nAllow 127.0.0.1\n"
                + "BasicAuth proxyuser proxypw\n");
        proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        for (int i = 0; ; i++) {
            try (Socket s = new Socket(proxyAddress.getAddress(), proxyAddress.getPort())) {
                break;
            } catch (Exception e) {
                if (i == 100) {
                    throw e;
                }
                Thread.sleep(100);
            }
        }
        TaskDispatcher.startDispatcher();
    }

    @AfterAll
    static void stop() {
        proxy.destroy();
    }

    static boolean requireProxyAuthentication() {
        ProxyAuthCheck check = new ProxyAuthCheck("http://127.0.0.1:" + port + "/");
        check.submitAndWait();
        return check.waitForCompletion();
    }

    /** The applet's init and the page's cookie: the server's address, then a session of alice. */
    static void configure() throws Exception {
        ServerConnection.configure("127.0.0.1", port, false);
        ServerSession.start();
        RemoteServer server = new RemoteServer(new ServerEndpointBuilder().setHostName("127.0.0.1").setPort(port).build());
        ServerConnection.setHttpCookie(server.acquireConnection().execute("system.logon",
                "<domain>test</domain><user>alice</user><password>alice-pw</password>").selectText("session"));
    }

    @Test
    void noProxy() throws Exception {
        configure();
        assertFalse(requireProxyAuthentication());
    }

    @Test
    void proxyAsksForCredentials() throws Exception {
        ProxySelector selector = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(proxyAddress));
        try {
            configure();
        } finally {
            ProxySelector.setDefault(selector);
        }
        assertTrue(requireProxyAuthentication());
        assertFalse(ServerConnection.setProxyUser(null, "proxyuser", "wrong"));
        assertTrue(requireProxyAuthentication());
        assertTrue(ServerConnection.setProxyUser(null, "proxyuser", "proxypw"));
        assertFalse(requireProxyAuthentication());
        // Calls now pass the proxy, in the session of the cookie.
        ServerConnection conn = ServerConnector.openSession(null);
        assertEquals("data", conn.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
        conn.disconnect();
    }
}
