/*
 * Runs the client against a local server started once for the class on a free loopback port. Each
 * test builds its own RemoteServer through server(), and session() logs on and resumes the
 * returned session on the same connection. The tests cover calls in a session, error replies
 * mapped to exceptions, retry after a closed link, service loading, connection pooling, and
 * chunked upload with download. Two tests read private fields by reflection, so renaming those
 * fields breaks them.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.client.RemoteServer;
import arc.mf.client.ServerClient;
import arc.mf.client.ServiceRequest;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * The plain-Java client against the server stand-in on a free loopback port.
 */
class ServerConnectionTest {

    static int port;

    /**
     * Binding port 0 lets the system pick a free port; the socket closes when the block ends, so
     * the number can be handed to the server or, in one test, used as a port nobody listens on.
     */
    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    @BeforeAll
    static void startServer() throws Exception {
        // Runs from a static BeforeAll method, so every test shares this one server; the users
        // file path resolves against the working directory.
        port = freePort();
        stub.server.Server.main(new String[] {"--port", String.valueOf(port), "--static",
                Files.createTempDirectory("static").toString(), "--users", "../stubs/server/users.conf"});
    }

    static RemoteServer server() {
        // A new RemoteServer per call, so pooling and loaded services never carry over between
        // tests.
        return new RemoteServer(new ServerEndpointBuilder().setHostName("127.0.0.1").setPort(port).build());
    }

    /** A connection of the server in a new session of alice. */
    static ServerConnection session(RemoteServer server) throws Exception {
        // Logs on with the test credentials, takes the session text from the reply and resumes it,
        // so later execute calls on this connection run in that session.
        ServerConnection conn = server.acquireConnection();
        conn.resumeSession(conn.execute("system.logon",
                "<domain>test</domain><user>alice</user><password>alice-pw</password>").selectText("session"));
        return conn;
    }

    @Test
    void executeInSession() throws Exception {
        ServerConnection conn = session(server());
        assertEquals("data", conn.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
        conn.pingWithData(100000);
        conn.disconnect();
    }

    @Test
    void errorRepliesRaiseMappedExceptions() throws Exception {
        ServerConnection conn = server().acquireConnection();
        // A wrong password maps to ExAuthenticationFailure; the connection is then pointed at a
        // session id the server does not know, which maps to ExSessionInvalid.
        assertThrows(ServerClient.ExAuthenticationFailure.class, () -> conn.execute("system.logon",
                "<domain>test</domain><user>alice</user><password>wrong</password>"));
        conn.resumeSession("no-such-session");
        assertThrows(ServerClient.ExSessionInvalid.class, () -> conn.execute("asset.namespace.store.name", null));
        ServerConnection alice = session(server());
        // An unknown service surfaces as ExServer, whose message names the call and the
        // server-side exception class.
        ServerClient.ExServer e = assertThrows(ServerClient.ExServer.class, () -> alice.execute("no.such.service", null));
        assertEquals("executing no.such.service: [arc.mf.client.ServerClient$ExServiceNotFound]: There is no service 'no.such.service'",
                e.getMessage());
        // The connection still works after an error reply.
        assertEquals("data", alice.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
    }

    @Test
    void aBrokenLinkIsRetriedOnlyWithoutInputs() throws Exception {
        ServerConnection conn = session(server());
        // Reaches the private connection field of RemoteServerClient; closing that Link cuts the
        // transport under the connection.
        Field link = RemoteServerClient.class.getDeclaredField("connection");
        link.setAccessible(true);
        ((Link) link.get(conn)).close();
        // A call with no inputs still succeeds after the link was closed, so it was sent again on
        // a new link.
        assertEquals("data", conn.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
        // The failed send used up the attachment's stream, so it is not sent again.
        ((Link) link.get(conn)).close();
        assertThrows(ServerClient.ExIO.class, () -> conn.pingWithData(100));
    }

    @Test
    void aFailedSessionStartKeepsItsException() throws Exception {
        // A port nobody listens on
        ServerConnector.connect("127.0.0.1", freePort(), false);
        assertThrows(RemoteServer.ExConnect.class, ServerSession::start);
    }

    @Test
    void loadServices() throws Exception {
        RemoteServer server = server();
        // Loading services through a session connection fills the private services map, keyed by
        // service name with ServiceDefinition values.
        server.loadServices(session(server), false);
        Field f = RemoteServer.class.getDeclaredField("services");
        f.setAccessible(true);
        Map services = (Map) f.get(server);
        assertEquals("asset.get", ((ServiceDefinition) services.get("asset.get")).getName());
        assertTrue(services.containsKey("server.io.write"));
    }

    @Test
    void pooledConnectionsAreReused() throws Exception {
        RemoteServer server = server();
        // With pooling on, disconnect returns the connection to the pool and the next acquire
        // hands back the same object, still usable in a new session.
        server.enablePooling();
        ServerConnection first = session(server);
        first.disconnect();
        ServerConnection second = session(server);
        assertSame(first, second);
        assertEquals("data", second.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
        second.disconnect();
        // After pooling is turned off, acquireConnection no longer returns the pooled object.
        server.setPooling(false);
        assertNotSame(second, server.acquireConnection());
    }

    @Test
    void uploadInChunksAndReadBack() throws Exception {
        RemoteServer server = server();
        server.enablePooling();
        ServerConnection conn = session(server);
        // 5 × 65536 + 123 = 327803 bytes, not a whole number of 64 KiB blocks; seed 1 gives the
        // same bytes on every run.
        byte[] data = new byte[5 * 65536 + 123];
        new Random(1).nextBytes(data);
        // The last argument is the maximum number of inputs, here 1.
        ServiceRequest create = new ServiceRequest(conn, "asset.create", "<namespace>/up</namespace><name>f.bin</name>", 1);
        try (OutputStream out = create.addInput("application/octet-stream", "bin", "asset:data", data.length)) {
            // Writes 10000-byte pieces, the last one 327803 − 320000 = 7803 bytes;
            // try-with-resources closes the stream and so ends the input before execute.
            for (int i = 0; i < data.length; i += 10000) {
                out.write(data, i, Math.min(10000, data.length - i));
            }
        }
        String id = create.execute().selectText("id");
        // A request may take fewer inputs than its maximum.
        ServiceRequest set = new ServiceRequest(conn, "asset.set", "<id>" + id + "</id>", 3);
        set.addInput("application/octet-stream", "bin", "asset:data", data.length).write(data);
        // asset.set replies with the id of the asset it changed, which must match the one just
        // created.
        assertEquals(id, set.execute().selectText("id"));
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        // One output is accepted, and the handler copies all of it into content so size and bytes
        // can be compared with what was sent.
        XmlElement asset = conn.executeWithAttachment("asset.get", "<id>" + id + "</id>", null, new OutputHandler() {
            public int getMaxOutputs() {
                return 1;
            }

            public void output(int index, PositionedInputStream output) throws java.io.IOException {
                output.transferTo(content);
            }
        });
        assertEquals(String.valueOf(data.length), asset.selectText("asset/content/size"));
        assertArrayEquals(data, content.toByteArray());
        // An output read only in part is skipped to its end, so the kept link serves the next call.
        conn.executeWithAttachment("asset.get", "<id>" + id + "</id>", null, new OutputHandler() {
            public int getMaxOutputs() {
                return 1;
            }

            public void output(int index, PositionedInputStream output) throws java.io.IOException {
                // Reads a single byte and leaves the rest of the output unread.
                output.read();
            }
        });
        assertEquals("data", conn.execute("asset.namespace.store.name", "<namespace>/a</namespace>").selectText("store"));
    }
}
