/*
 * Part of the agent stand-in (see Agent.java): the route to the server that route.create makes
 * for a session, through an HTTP proxy when one is given. remote.service runs services on the
 * server through it, in the web client's envelope, sent as a form upload with the input files.
 */
package stub.agent;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

class Route {

    /** The server's service path (RemoteServer.SVC_URL of both clients). */
    static final String SVC_URL = "/__mflux_svc__/";

    private static final int TIMEOUT = 10000;

    /** protocol://host:port of the server. */
    private final String base;
    private final Proxy proxy;
    private final String session;
    /** The Proxy-Authorization header, once route.proxy.credentials.set gave credentials. */
    private volatile String authorization = null;

    private Route(String base, Proxy proxy, String session) {
        this.base = base;
        this.proxy = proxy;
        this.session = session;
    }

    /** Makes the route and reports into route whether the server can be reached through it. */
    static Route create(Element args, String session, Element route) {
        String protocol = Agent.text(args, "protocol", "http");
        String host = Agent.text(args, "host", "localhost");
        int port = Integer.parseInt(Agent.text(args, "port", protocol.equals("https") ? "443" : "80"));
        Element px = Agent.child(args, "proxy");
        Proxy proxy = px == null ? null : new Proxy(Proxy.Type.HTTP, new InetSocketAddress(
            Agent.text(px, "host", ""), Integer.parseInt(Agent.text(px, "port", "80"))));
        Route r = new Route(protocol + "://" + host + ":" + port, proxy, session);
        route.setAttribute("port", String.valueOf(port));
        String failure = "resolve";
        try {
            route.setAttribute("ip", InetAddress.getByName(host).getHostAddress());
            failure = "connect";
            try (Socket s = new Socket()) {
                s.connect(proxy == null ? new InetSocketAddress(host, port) : (InetSocketAddress)proxy.address(), TIMEOUT);
            }
            failure = "ping";
            if (Boolean.parseBoolean(Agent.text(args, "check", "false"))) {
                r.ping();
            }
        } catch (IOException e) {
            Element error = Agent.add(route, "error", null);
            error.setAttribute("type", e instanceof ExProxyAuth ? "proxy-auth" : failure);
            Agent.add(error, "message", e.toString());
            Agent.add(error, "stack", Agent.stackTrace(e));
        }
        return r;
    }

    /** Sends server.ping; any answer of the server shows that data gets through. */
    private void ping() throws IOException {
        post(envelope(null, "server.ping", null, 0), List.of()).close();
    }

    void setCredentials(String user, String password) throws IOException {
        authorization = "Basic " + Base64.getEncoder().encodeToString((user + ":" + password).getBytes(UTF_8));
        if (proxy != null) {
            ping();
        }
    }

    /** Runs the service on the server; answers the server's reply. */
    byte[] remoteService(Agent.Call c, Element args) throws Exception {
        List<File> inputs = new ArrayList<>();
        for (Node n = args.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n.getNodeName().equals("input")) {
                File f = new File(n.getTextContent().trim());
                if (!f.isFile()) {
                    throw new FileNotFoundException("No such input file: " + f);
                }
                inputs.add(f);
            }
        }
        String output = Agent.text(args, "output", null);
        Document request = envelope(c.seq, Agent.text(args, "service", null), Agent.child(args, "args"), output == null ? c.outputs : 1);
        byte[] reply;
        try (InputStream in = post(request, inputs)) {
            reply = in.readAllBytes();
        }
        Element result = Agent.child(Agent.child(Agent.parse(reply), "reply"), "result");
        String id = Agent.text(Agent.child(result, "outputs"), "id", null);
        if (output != null && id != null) {
            // Where the server keeps outputs sent via the session.
            String url = base + "/output?_skey=" + URLEncoder.encode(session, UTF_8) + "&id=" + id;
            try (InputStream in = answer(open(url))) {
                Files.copy(in, new File(output).toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
        }
        return reply;
    }

    /** The web client's request with a session: the service inside service.execute. */
    private Document envelope(String seq, String service, Element args, int outputs) {
        Document d = Agent.newDocument();
        Element svc = Agent.add(Agent.add(d, "request", null), "service", null);
        svc.setAttribute("name", "service.execute");
        if (session != null) {
            svc.setAttribute("session", session);
        }
        if (seq != null) {
            svc.setAttribute("seq", seq);
        }
        Element a = Agent.add(svc, "args", null);
        Agent.add(a, "reply", "last");
        Element inner = Agent.add(a, "service", null);
        inner.setAttribute("name", service);
        for (Node n = args == null ? null : args.getFirstChild(); n != null; n = n.getNextSibling()) {
            inner.appendChild(d.importNode(n, true));
        }
        if (outputs > 0) {
            inner.setAttribute("outputs", String.valueOf(outputs));
            Agent.add(a, "outputs-via", "session");
        }
        return d;
    }

    /** POSTs the request to the service path as multipart/form-data: the field request, then the files. */
    private InputStream post(Document request, List<File> inputs) throws IOException {
        String boundary = "agent-" + System.nanoTime();
        HttpURLConnection c = open(base + SVC_URL);
        c.setDoOutput(true);
        c.setRequestMethod("POST");
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        c.setChunkedStreamingMode(65536);
        try (OutputStream out = c.getOutputStream()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"request\"\r\n\r\n").getBytes(UTF_8));
            out.write(Agent.write(request));
            for (File f : inputs) {
                String type = URLConnection.getFileNameMap().getContentTypeFor(f.getName());
                out.write(("\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"input\"; filename=\"" + f.getName()
                           + "\"\r\nContent-Type: " + (type == null ? "application/octet-stream" : type) + "\r\n\r\n").getBytes(UTF_8));
                Files.copy(f.toPath(), out);
            }
            out.write(("\r\n--" + boundary + "--\r\n").getBytes(UTF_8));
        }
        return answer(c);
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection(proxy == null ? Proxy.NO_PROXY : proxy);
        c.setConnectTimeout(TIMEOUT);
        if (authorization != null) {
            c.setRequestProperty("Proxy-Authorization", authorization);
        }
        return c;
    }

    private static InputStream answer(HttpURLConnection c) throws IOException {
        int code = c.getResponseCode();
        if (code == HttpURLConnection.HTTP_PROXY_AUTH) {
            throw new ExProxyAuth("The proxy asks for credentials: " + c.getHeaderField("Proxy-Authenticate"));
        }
        if (code != HttpURLConnection.HTTP_OK) {
            throw new IOException("The server answered HTTP " + code + " " + c.getResponseMessage());
        }
        return c.getInputStream();
    }

    /** The proxy refused the request for want of (valid) credentials. */
    static class ExProxyAuth extends IOException {
        ExProxyAuth(String message) {
            super(message);
        }
    }
}
