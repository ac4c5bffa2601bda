package app.client;

import arc.mf.client.ServerClient;
import arc.mf.client.ServerClient.ExAuthenticationFailure;
import arc.mf.client.ServerClient.ExNoLicence;
import arc.mf.client.ServerClient.ExNotAuthorized;
import arc.mf.client.ServerClient.ExNotConnected;
import arc.mf.client.ServerClient.ExServer;
import arc.mf.client.ServerClient.ExSessionInvalid;
import arc.xml.XmlDoc;
import arc.xml.XmlDoc.ExInvalidPathSyntax;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A connection to a server on which service calls run, in the session it was given. Subclasses
 * carry the packets: RemoteServerClient over its own link, PooledConnection through a pooled one.
 * The static methods set up the applet's one server (ServerConnector).
 */
public abstract class ServerConnection {

    private ServerClient client;
    private String sessionId = null;

    protected ServerConnection(ServerClient client) {
        this.client = client;
    }

    //
    // The applet's server, under DesktopIntegration's names for ServerConnector's methods.
    //

    public static void configure(String host, int port, boolean encrypted) {
        ServerConnector.connect(host, port, encrypted);
    }

    /**
     * The session is the one of setHttpCookie. Basic credentials carry a domain in the user name,
     * as domain&#92;user.
     */
    public static boolean setProxyUser(String domain, String user, String password) {
        return ServerConnector.loginWithProxy(null, domain == null || domain.isEmpty() ? user : domain + "\\" + user, password);
    }

    public static void setHttpCookie(String cookie) {
        ServerConnector.setAuthToken(cookie);
    }

    //
    // The transport, given by subclasses.
    //

    protected abstract void sendPacket(MultiPartRequest request, TraversalListener listener) throws ServerClient.ExRetry, IOException;

    protected abstract ReplyReader receiveReply() throws ServerClient.ExRetry;

    /**
     * Called once the connection has taken a session.
     */
    protected abstract void onConnected(ServerConnection conn, boolean nested) throws ExAuthenticationFailure, ExNoLicence,
            ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExInvalidPathSyntax, ExSyntaxError, IOException;

    /**
     * A clean disconnect (error false) may keep the link for the next user.
     */
    protected abstract void onDisconnect(boolean error) throws IOException;

    protected String getCacheKeyExtra() {
        return null;
    }

    //
    // Sessions
    //

    /**
     * Later calls run in the given session. Without one (null), the server takes the session of
     * the request's cookie.
     */
    public void resumeSession(String sessionId) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized,
            ExNotConnected, ExServer, ExSessionInvalid, ExInvalidPathSyntax, ExSyntaxError, IOException {
        this.sessionId = sessionId;
        onConnected(this, false);
    }

    /**
     * Another connection of the same client (from its pool, when pooling), in this session when
     * withSession is set.
     */
    public ServerConnection duplicate(boolean withSession) throws IOException {
        ServerConnection connection = this.client.acquireConnection();
        if (withSession) {
            connection.sessionId = this.sessionId;
        }
        return connection;
    }

    public void disconnect() throws IOException {
        disconnectSession(false);
    }

    /**
     * Leaves the session (it stays open on the server) and lets the connection go.
     */
    public void disconnectSession(boolean error) throws IOException {
        this.sessionId = null;
        onDisconnect(error);
    }

    /**
     * No caller follows the progress of uploads.
     */
    public TraversalListener getProgressListener() {
        return null;
    }

    //
    // Service calls: each answers the result element of the reply.
    //

    public XmlElement execute(String service, String args) throws ExAuthenticationFailure, ExNoLicence,
            ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, IOException {
        return executeServiceCall(null, service, args, null, null, null);
    }

    public XmlElement executeOn(ServerHandle handle, String service, String args) throws ExAuthenticationFailure,
            ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, IOException {
        return executeServiceCall(handle, service, args, null, null, null);
    }

    public XmlElement executeWithAttachment(String service, String args, Attachment input, OutputHandler handler)
            throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid,
            IOException {
        return executeOnWithAttachment(null, service, args, input, handler);
    }

    public XmlElement executeOnWithAttachment(ServerHandle handle, String service, String args, Attachment input,
            OutputHandler handler) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized, ExNotConnected,
            ExServer, ExSessionInvalid, IOException {
        return executeServiceCall(handle, service, args, input == null ? null : Collections.singletonList(input), handler, null);
    }

    /**
     * Sends size bytes to the server's ping service, in the session.
     */
    public void pingWithData(long size) throws ExAuthenticationFailure, ExNoLicence, ExNotAuthorized,
            ExNotConnected, ExServer, ExSessionInvalid, IOException {
        executeWithAttachment("server.ping", null, new Attachment(null, new SizedDummyInputStream(size), null), null);
    }

    /**
     * Sends the call with its inputs and reads the reply; outputs go to the handler. A call whose
     * link failed (ExRetry) is sent once more, on a new link, unless its inputs hold data: their
     * streams are used up. The handle and the
     * background settings are not used: every call goes to this connection's server and runs at
     * once.
     */
    public XmlElement executeServiceCall(ServerHandle handle, String service, String args, List inputs,
            OutputHandler handler, IdentitySettings background) throws ExAuthenticationFailure, ExNoLicence,
            ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, IOException {
        String xml = requestXml(service, args, handler == null ? 0 : handler.getMaxOutputs());
        long data = 0;
        for (int i = 0; inputs != null && i < inputs.size(); i++) {
            data += ((Attachment) inputs.get(i)).getSize();
        }
        ReplyReader reply = null;
        for (int attempt = 0; reply == null; attempt++) {
            try {
                sendPacket(new MultiPartRequest(xml, inputs), getProgressListener());
                reply = receiveReply();
            } catch (ServerClient.ExRetry e) {
                if (attempt > 0 || data > 0) {
                    throw new ServerClient.ExIO(e.getMessage());
                }
            }
        }
        try {
            return readReply(service, reply, handler);
        } catch (XmlDoc.ExParseError | ParserConfigurationException | SAXException | ExSyntaxError | ExInvalidPathSyntax e) {
            throw new IOException("Cannot read the reply to " + service + ": " + e.getMessage(), e);
        }
    }

    /**
     * The web client's envelope: with a session, the call is wrapped in service.execute with the
     * session and a sequence number, and its arguments go straight inside it.
     */
    private String requestXml(String service, String args, int outputs) throws IOException {
        XmlStringWriter w = new XmlStringWriter();
        w.push("request");
        if (this.sessionId != null) {
            w.push("service", new String[] { "name", "service.execute", "session", this.sessionId, "seq",
                    String.valueOf(ServerClient.allocateId()) });
            w.push("args");
            w.add("reply", "last");
        }
        w.push("service", outputs > 0 ? new String[] { "name", service, "outputs", String.valueOf(outputs) }
                : new String[] { "name", service });
        if (this.sessionId == null) {
            w.push("args");
        }
        if (args != null) {
            w.addXml(args);
        }
        return w.document();
    }

    /**
     * The first record is the reply XML, the others the outputs. An error reply is raised, else
     * the result is answered, unwrapped from the response of service.execute.
     */
    private XmlElement readReply(String service, ReplyReader reply, OutputHandler handler) throws ExAuthenticationFailure,
            ExNoLicence, ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, IOException, XmlDoc.ExParseError,
            ParserConfigurationException, SAXException, ExSyntaxError, ExInvalidPathSyntax {
        XmlElement r = new XmlDoc().parse(new InputStreamReader(reply.nextRecord(), StandardCharsets.UTF_8)).findElement("reply");
        if (r == null) {
            throw new IOException("The server's answer to " + service + " holds no reply");
        }
        if ("error".equals(r.selectText("@type"))) {
            ServerClient.skipRecords(0, reply);
            raise(service, r);
        }
        for (int i = 0; handler != null && i < handler.getMaxOutputs() && reply.hasMoreRecords(); i++) {
            PositionedInputStream output = reply.nextRecord();
            try {
                handler.output(i, output);
            } finally {
                output.skipToEnd();
            }
        }
        ServerClient.skipRecords(0, reply);
        XmlElement result = r.findElement("result");
        XmlElement response = result == null ? null : result.findElement("response");
        return response == null ? result : response;
    }

    /**
     * The error class the server names becomes ServerClient's exception of that name, and
     * Authentication$ExFailure an authentication failure; any other is an ExServer.
     */
    private static void raise(String service, XmlElement reply) throws ExAuthenticationFailure, ExNoLicence,
            ExNotAuthorized, ExNotConnected, ExServer, ExSessionInvalid, ExSyntaxError {
        String error = reply.selectTextOrDefault("error", "");
        String message = reply.selectText("message");
        switch (error.substring(error.lastIndexOf('$') + 1)) {
        case "ExAuthenticationFailure":
            throw new ExAuthenticationFailure(message);
        case "ExNoLicence":
            throw new ExNoLicence(message);
        case "ExNotAuthorized":
            throw new ExNotAuthorized(message);
        case "ExNotConnected":
            throw new ExNotConnected(message);
        case "ExSessionInvalid":
            throw new ExSessionInvalid(message);
        }
        if (error.equals("arc.mf.authentication.Authentication$ExFailure")) {
            throw new ExAuthenticationFailure(message);
        }
        throw new ExServer(service, error, reply.selectNodes("sclass"), message, null, null);
    }
}
