/*
 * Stand-in for the local agent program, which can't be had here: the web page has the applet
 * (arc.mf.dti.applet.DTIApplet) download it from the server as dti/dtiagent.jar and start it
 * (app.client.AgentProcess), then sends it requests from the page. A small working replacement,
 * on loopback only, for the services the project's code sends it. Start (after
 * `mvn -B -q -pl stubs/agent package`), or let AgentProcess start it:
 *
 *   java -jar stubs/agent/target/agent-stub.jar [--port N] [--port-file FILE]
 *
 * --port 0 (the default) picks a free port. The port is printed and, with --port-file, written to
 * FILE as decimal text (AgentProcess gives AgentFiles.getPortFile() and reads the port there);
 * the file is deleted when the agent stops.
 *
 * POST /__svc__ takes the server's request envelope: <request><service name="S"><args>ARGS</args>
 * </service></request>, or, with the caller's server session, <request><service
 * name="service.execute" session="SID" seq="N"><args><reply>last</reply><service name="S"
 * outputs="n">ARGS</service>...</args></service></request>. It answers text/xml
 * <response><reply type="result"><result>...</result></reply></response>, or <reply type="error">
 * <server><version/></server><error>CLASS</error><message/><stack/></reply>. Every answer allows
 * the caller's origin (CORS), and OPTIONS answers the preflight. Arguments -> result children:
 *
 * route.create    protocol, host, port?, proxy (host, port)?, check? -> route (@ip, @port, and
 *                 error (@type resolve | connect | proxy-auth | ping, message, stack) when the
 *                 server can't be reached); the route to the server is kept for the session
 * route.proxy.credentials.set  user, password, save? -> nothing; the session's route sends them
 *                 to its proxy from now on; fails when the proxy refuses them
 * remote.service  service, args?, input* (local paths), output? (a local path) -> the server's
 *                 reply to the service, run in service.execute with the session and the inputs
 *                 sent as a form upload; with output, the service's output is saved there
 * file.open       file -> nothing; the desktop opens the file with its application
 * file.root.list  -> directory* (name, path, mtime, can-write)
 * file.list       path, type? (directory | file), sort?, idx?, size? -> task (total, files
 *                 (directory*, file* (name, path, size, mtime, can-write))): entries idx to
 *                 idx+size-1 of the folder, directories before files, each sorted by name
 * agent.stop      -> nothing; the agent stops once it has answered (AgentProcess.stop)
 */
package stub.agent;

import java.awt.Desktop;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Agent {

    public static final String SVC_PATH = "/__svc__";
    public static final String VERSION = "agent stand-in 1.0";

    /** Routes to the server by the caller's session ("" without one). */
    private final Map<String, Route> routes = new ConcurrentHashMap<>();
    private HttpServer server;
    private volatile boolean stopping = false;

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            opts.put(args[i].substring(2), args[i + 1]);
        }
        if (opts.size() * 2 != args.length) {
            throw new IllegalArgumentException("Usage: [--port N] [--port-file FILE]");
        }
        String portFile = opts.get("port-file");
        new Agent().start(Integer.parseInt(opts.getOrDefault("port", "0")), portFile == null ? null : new File(portFile));
    }

    private void start(int port, File portFile) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext(SVC_PATH, this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        port = server.getAddress().getPort();
        if (portFile != null) {
            // Written whole under another name first, so a reader never sees half a number.
            portFile.getAbsoluteFile().getParentFile().mkdirs();
            File tmp = new File(portFile.getPath() + ".tmp");
            Files.writeString(tmp.toPath(), String.valueOf(port));
            Files.move(tmp.toPath(), portFile.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            portFile.deleteOnExit();
        }
        System.out.println("Agent stand-in on http://127.0.0.1:" + port + SVC_PATH);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Headers h = ex.getResponseHeaders();
            String origin = ex.getRequestHeaders().getFirst("Origin");
            h.set("Access-Control-Allow-Origin", origin == null ? "*" : origin);
            h.set("Vary", "Origin");
            // One request a connection: DTIClient reads the reply to the end of the stream.
            h.set("Connection", "close");
            if (ex.getRequestMethod().equals("OPTIONS")) {
                String asked = ex.getRequestHeaders().getFirst("Access-Control-Request-Headers");
                h.set("Access-Control-Allow-Methods", "POST, OPTIONS");
                h.set("Access-Control-Allow-Headers", asked == null ? "Content-Type" : asked);
                if (ex.getRequestHeaders().containsKey("Access-Control-Request-Private-Network")) {
                    h.set("Access-Control-Allow-Private-Network", "true");
                }
                h.set("Access-Control-Max-Age", "600");
                ex.sendResponseHeaders(204, -1);
                return;
            }
            if (!ex.getRequestMethod().equals("POST")) {
                ex.sendResponseHeaders(405, -1);
                return;
            }
            byte[] reply = answer(ex.getRequestBody().readAllBytes());
            h.set("Content-Type", "text/xml; charset=UTF-8");
            ex.sendResponseHeaders(200, reply.length);
            ex.getResponseBody().write(reply);
        } finally {
            ex.close();
        }
        if (stopping) {
            new Thread(() -> {
                server.stop(0);
                System.exit(0);
            }).start();
        }
    }

    /** What a request carries besides its service's arguments. */
    static class Call {
        String session;
        String seq;
        int outputs;
    }

    private byte[] answer(byte[] body) {
        Document reply = newDocument();
        Element r = add(reply.appendChild(reply.createElement("response")), "reply", null);
        try {
            Element request = parse(body);
            Element svc = child(request, "service");
            if (!request.getTagName().equals("request") || svc == null) {
                throw new IllegalArgumentException("Expected <request><service name=...>");
            }
            Call c = new Call();
            c.session = svc.hasAttribute("session") ? svc.getAttribute("session") : null;
            c.seq = svc.hasAttribute("seq") ? svc.getAttribute("seq") : null;
            Element args = child(svc, "args");
            Element inner = child(args, "service");
            if (svc.getAttribute("name").equals("service.execute") && inner != null) {
                svc = inner;
                args = inner;
            }
            c.outputs = svc.hasAttribute("outputs") ? Integer.parseInt(svc.getAttribute("outputs")) : 0;
            r.setAttribute("type", "result");
            byte[] relayed = execute(c, svc.getAttribute("name"), args, add(r, "result", null));
            if (relayed != null) {
                return relayed;
            }
        } catch (Throwable t) {
            while (r.getFirstChild() != null) {
                r.removeChild(r.getFirstChild());
            }
            r.setAttribute("type", "error");
            add(add(r, "server", null), "version", VERSION);
            add(r, "error", t.getClass().getName());
            add(r, "message", t.getMessage() == null ? t.toString() : t.getMessage());
            add(r, "stack", stackTrace(t));
        }
        return write(reply);
    }

    /** Runs a service into result; answers the reply to relay as it is, or null. */
    private byte[] execute(Call c, String service, Element args, Element result) throws Exception {
        String key = c.session == null ? "" : c.session;
        switch (service) {
        case "route.create":
            routes.put(key, Route.create(args, c.session, add(result, "route", null)));
            break;
        case "route.proxy.credentials.set":
            route(key).setCredentials(text(args, "user", null), text(args, "password", ""));
            break;
        case "remote.service":
            return route(key).remoteService(c, args);
        case "file.open":
            open(new File(text(args, "file", "")));
            break;
        case "file.root.list":
            for (File root : File.listRoots()) {
                writeEntry(result, root, root.getPath());
            }
            break;
        case "file.list":
            list(args, add(result, "task", null));
            break;
        case "agent.stop":
            stopping = true;
            break;
        default:
            throw new UnsupportedOperationException("The agent has no service " + service);
        }
        return null;
    }

    private Route route(String session) {
        Route route = routes.get(session);
        if (route == null) {
            throw new IllegalStateException("No route for session: send route.create first");
        }
        return route;
    }

    private static void open(File file) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException("No such file: " + file);
        }
        if (!Desktop.isDesktopSupported() || !Desktop.getDesktop().isSupported(Desktop.Action.OPEN)) {
            throw new UnsupportedOperationException("This desktop has no application to open files with");
        }
        Desktop.getDesktop().open(file);
    }

    private static void list(Element args, Element task) throws IOException {
        File dir = new File(text(args, "path", ""));
        File[] entries = dir.listFiles();
        if (entries == null) {
            throw new FileNotFoundException("Not a readable folder: " + dir);
        }
        String type = text(args, "type", null);
        List<File> dirs = new ArrayList<>();
        List<File> files = new ArrayList<>();
        for (File f : entries) {
            if (f.isDirectory() ? !"file".equals(type) : !"directory".equals(type)) {
                (f.isDirectory() ? dirs : files).add(f);
            }
        }
        dirs.sort(Comparator.comparing(File::getName));
        files.sort(Comparator.comparing(File::getName));
        dirs.addAll(files);
        long idx = Long.parseLong(text(args, "idx", "0"));
        long size = Long.parseLong(text(args, "size", String.valueOf(Integer.MAX_VALUE)));
        add(task, "total", String.valueOf(dirs.size()));
        Element out = add(task, "files", null);
        for (long i = Math.max(idx, 0); i < dirs.size() && i < idx + size; i++) {
            writeEntry(out, dirs.get((int)i), null);
        }
    }

    /** A folder or file as app.client.FileTreeWriter writes it, which both clients read. */
    private static void writeEntry(Element parent, File f, String name) {
        Element e = add(parent, f.isDirectory() ? "directory" : "file", null);
        add(e, "name", name == null ? f.getName() : name);
        add(e, "path", f.getAbsolutePath());
        if (!f.isDirectory()) {
            add(e, "size", String.valueOf(f.length()));
        }
        add(e, "mtime", String.valueOf(f.lastModified()));
        add(e, "can-write", String.valueOf(f.canWrite()));
    }

    // XML (JDK DOM)

    static Document newDocument() {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Element parse(byte[] xml) throws Exception {
        return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xml)).getDocumentElement();
    }

    static byte[] write(Document doc) {
        try {
            Transformer t = TransformerFactory.newInstance().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            t.transform(new DOMSource(doc), new StreamResult(out));
            return out.toByteArray();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static Element child(Element parent, String name) {
        for (Node n = parent == null ? null : parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && n.getNodeName().equals(name)) {
                return (Element)n;
            }
        }
        return null;
    }

    static String text(Element parent, String name, String dflt) {
        Element e = child(parent, name);
        return e == null ? dflt : e.getTextContent().trim();
    }

    static Element add(Node parent, String name, String value) {
        Document doc = parent instanceof Document ? (Document)parent : parent.getOwnerDocument();
        Element e = doc.createElement(name);
        if (value != null) {
            e.setTextContent(value);
        }
        parent.appendChild(e);
        return e;
    }

    static String stackTrace(Throwable t) {
        StringWriter stack = new StringWriter();
        t.printStackTrace(new PrintWriter(stack));
        return stack.toString();
    }
}
