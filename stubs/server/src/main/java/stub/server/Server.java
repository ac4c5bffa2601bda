/*
 * Stand-in for the server that the project's clients talk to; the real one can't be had here.
 * It is a small working replacement, on loopback only, for the parts the code in app/ and
 * client/ uses. Start (after `mvn -B -q -pl stubs/server package`):
 *
 *   java -jar stubs/server/target/server-stub.jar --port 8080 --static DIR
 *        [--assets DIR] [--users FILE] [--tls-keystore FILE --tls-password PASSWORD]
 *
 * --port 0 picks a free port; the port is printed. --assets keeps asset content and uploads in
 * DIR (else in a temporary folder). --users defaults to users.conf beside this module (lines
 * domain:user=password). --tls-keystore serves HTTPS with the key pair in that key store.
 *
 * What it serves:
 * - POST to the service path (the clients' RemoteServer.SVC_URL), in three forms:
 *   - an XML body (the web client): <request><service name="S"><args>ARGS</args></service>
 *     </request>, or with a session <request><service name="service.execute" session="SID"
 *     seq="N"><args><reply>last</reply><service name="S" outputs="n">ARGS</service>
 *     <outputs-via>session</outputs-via></args></service></request>; answered text/xml.
 *   - Content-Type application/mflux (the plain-Java client, arc.network.Network): packets, the
 *     first the request XML as above, each later one an input; answered application/dime: the
 *     reply XML as record 1, each output as a later record (ServiceHandler.sendDime).
 *   - multipart/form-data (the web client's form upload): the field "request" holds the request
 *     XML and comes first; every later file part is an input, in order; answered text/xml.
 *   The session is the service element's session attribute, else the Cookie header (the bare id,
 *   or the value of any name=id pair). Replies: <response><reply type="result"><result>...
 *   </result></reply></response>, or <reply type="error"><server><version/></server>
 *   <error>CLASS</error><message/></reply>. Outputs of the XML and form forms (and of
 *   outputs-via session) wait in the session; the result then holds <outputs><id>ID</id>
 *   </outputs>, and they are fetched from /output?_skey=SID&id=ID.
 * - GET /mflux/content.mfjp?_skey=SID&id=ID&version=V&disposition=inline|attachment: the asset's
 *   content; icon.mfjp and iptile.mfjp answer a blank PNG (no renderer here).
 * - GET/HEAD anything else: the file under the --static folder, with Content-Length and
 *   Last-Modified.
 * The services and their arguments are in Services.java.
 */
package stub.server;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

public class Server {

    public static final String SVC_URL = "/__mflux_svc__/";

    public static void main(String[] args) throws Exception {
        Map<String, String> opts = new HashMap<>();
        for (int i = 0; i + 1 < args.length && args[i].startsWith("--"); i += 2) {
            opts.put(args[i].substring(2), args[i + 1]);
        }
        if (opts.size() * 2 != args.length || !opts.containsKey("port") || !opts.containsKey("static")) {
            throw new IllegalArgumentException("Usage: --port N --static DIR [--assets DIR] [--users FILE]"
                                               + " [--tls-keystore FILE --tls-password PASSWORD]");
        }
        File statics = new File(opts.get("static")).getCanonicalFile();
        File data = opts.containsKey("assets") ? new File(opts.get("assets"))
                                               : Files.createTempDirectory("server-stub").toFile();
        // target/classes and target/server-stub.jar both lie two levels under the module.
        File module = new File(Server.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile().getParentFile();
        File users = opts.containsKey("users") ? new File(opts.get("users")) : new File(module, "users.conf");
        Services services = new Services(readUsers(users), data);

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(opts.get("port")));
        HttpServer server;
        if (opts.containsKey("tls-keystore")) {
            char[] password = opts.get("tls-password").toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(KeyStore.getInstance(new File(opts.get("tls-keystore")), password), password);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(address, 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            server = https;
        } else {
            server = HttpServer.create(address, 0);
        }
        server.createContext(SVC_URL, new ServiceHandler(services));
        for (String path : new String[] {"/mflux/", "/output"}) {
            server.createContext(path, ex -> {
                try {
                    serveContent(ex, services);
                } finally {
                    ex.close();
                }
            });
        }
        server.createContext("/", ex -> {
            try {
                serveStatic(ex, statics);
            } finally {
                ex.close();
            }
        });
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("Server stand-in on " + (server instanceof HttpsServer ? "https" : "http") + "://127.0.0.1:"
                           + server.getAddress().getPort() + "/ (static " + statics + ", data " + data + ")");
    }

    private static Map<String, String> readUsers(File file) throws IOException {
        Map<String, String> users = new HashMap<>();
        for (String line : Files.readAllLines(file.toPath())) {
            int eq = line.indexOf('=');
            if (!line.startsWith("#") && eq > 0) {
                users.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
            }
        }
        return users;
    }

    static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        boolean head = ex.getRequestMethod().equals("HEAD");
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(code, head || body.length == 0 ? -1 : body.length);
        if (!head) {
            ex.getResponseBody().write(body);
        }
    }

    private static void sendFile(HttpExchange ex, String type, File file) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME.format(
                Instant.ofEpochMilli(file.lastModified()).atZone(ZoneOffset.UTC)));
        if (ex.getRequestMethod().equals("HEAD")) {
            ex.getResponseHeaders().set("Content-Length", String.valueOf(file.length()));
            ex.sendResponseHeaders(200, -1);
            return;
        }
        ex.sendResponseHeaders(200, file.length() == 0 ? -1 : file.length());
        try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
            in.transferTo(out);
        }
    }

    private static void serveStatic(HttpExchange ex, File root) throws IOException {
        File file = new File(root, URLDecoder.decode(ex.getRequestURI().getRawPath(), StandardCharsets.UTF_8)).getCanonicalFile();
        if (file.isDirectory()) {
            file = new File(file, "index.html");
        }
        if (!file.toPath().startsWith(root.toPath()) || !file.isFile()) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String type = URLConnection.getFileNameMap().getContentTypeFor(file.getName());
        if (type == null) {
            type = file.getName().endsWith(".js") ? "text/javascript" : "application/octet-stream";
        }
        sendFile(ex, type, file);
    }

    /** The URLs of client/ RemoteServer (content, icon, iptile) and of session outputs. */
    private static void serveContent(HttpExchange ex, Services services) throws IOException {
        Map<String, String> q = new HashMap<>();
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        Services.Session session = services.session(q.get("_skey"));
        String page = ex.getRequestURI().getPath().substring(ex.getHttpContext().getPath().length());
        Services.Output content = null;
        String name = null;
        try {
            if (session == null) {
                send(ex, 401, "text/plain", "The session is not valid or has expired".getBytes(StandardCharsets.UTF_8));
                return;
            } else if (page.equals("icon.mfjp") || page.equals("iptile.mfjp")) {
                int size = page.equals("icon.mfjp") ? Integer.parseInt(q.getOrDefault("size", "32")) : 256;
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_ARGB), "png", png);
                send(ex, 200, "image/png", png.toByteArray());
                return;
            } else if (ex.getHttpContext().getPath().equals("/output")) {
                content = session.output(Long.parseLong(q.get("id")));
            } else if (page.equals("content.mfjp")) {
                Services.Asset asset = services.asset(Long.parseLong(q.get("id")));
                Services.Version v = asset == null ? null : asset.version(Integer.parseInt(q.getOrDefault("version", "0")));
                content = v == null ? null : v.content;
                name = v == null ? null : v.name;
            }
        } catch (NumberFormatException e) {
            content = null;
        }
        if (content == null) {
            send(ex, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            return;
        }
        if (name == null) {
            name = "content" + (content.ext == null ? "" : "." + content.ext);
        }
        ex.getResponseHeaders().set("Content-Disposition", q.getOrDefault("disposition", "attachment") + "; filename=\"" + name + "\"");
        sendFile(ex, content.type, content.file);
    }
}
