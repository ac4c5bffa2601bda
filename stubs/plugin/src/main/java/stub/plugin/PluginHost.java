/*
 * Stand-in for the host part of a web browser's Java plug-in, which browsers no longer have. It
 * loads applets from their jars by URL (archive resolved against the code base, as the plug-in
 * does), gives each an AppletStub and AppletContext (see AppletHost), runs init and start (stop and
 * destroy on unload and on exit), and lets a caller invoke any public method of an applet by name
 * with string arguments and get the result back as text, as page script does. It answers over HTTP
 * on a loopback port only, and serves plugin.js, the page side: a script that gives each <applet>
 * element of a page the applet's public methods and forwards each call here.
 *
 * HTTP (parameters in the query string or a form-encoded POST body; CORS answered for any origin):
 *   GET  /plugin.js                         the page-side script
 *   POST /load    code, archive, codebase, documentbase, name, width, height, param.NAME
 *                                           -> 200 "id\nmethod\nmethod..." (the applet's own public
 *                                              methods)
 *   POST /invoke  id, method, argc, arg0..  -> 200 the result as text, 204 for null (or void);
 *                                              header X-Java-Type holds the method's return type
 *   POST /unload  id                        -> 204 after stop and destroy
 *   Errors: 404 no such applet or method, 500 the exception the applet threw, as text.
 */
package stub.plugin;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.applet.Applet;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

@SuppressWarnings("removal")
public class PluginHost {

	public static final int DEFAULT_PORT = 8086;

	private final HttpServer server;
	private final Map<String, AppletHost> applets = new ConcurrentHashMap<String, AppletHost>();
	private final AtomicInteger lastId = new AtomicInteger();

	/** The AppletContext streams, shared by the applets as a page's are. */
	final Map<String, InputStream> streams = new ConcurrentHashMap<String, InputStream>();

	private PluginHost(HttpServer server) {
		this.server = server;
	}

	/**
	 * Starts the stand-in on the given loopback port (0: any free port, see port()).
	 */
	public static PluginHost start(int port) throws IOException {
		// Each applet's class loader opens its own copy of a jar, so closing one leaves the others' open.
		URLConnection.setDefaultUseCaches("jar", false);
		HttpServer server = HttpServer.create(
				new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		PluginHost host = new PluginHost(server);
		server.createContext("/", host::handle);
		server.setExecutor(Executors.newCachedThreadPool());
		server.start();
		return host;
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/**
	 * Loads an applet as the plug-in does for an <applet> element of the page at documentBase: the
	 * code base (default: the page's folder) is resolved against the page, each archive of the
	 * comma-separated list against the code base, and ".class" is dropped from code. Init and start
	 * run in the background; calls wait for them.
	 */
	public AppletHost load(String documentBase, String codeBase, String archive, String code,
			String name, int width, int height, Map<String, String> params) throws Exception {
		URL page = new URL(documentBase);
		URL base = new URL(page, codeBase == null || codeBase.isEmpty() ? "."
				: codeBase.endsWith("/") ? codeBase : codeBase + "/");
		List<URL> jars = new ArrayList<URL>();
		if (archive != null) {
			for (String a : archive.split(",")) {
				if (!a.isBlank()) {
					jars.add(new URL(base, a.trim()));
				}
			}
		}
		if (jars.isEmpty()) {
			jars.add(base);
		}
		if (code.endsWith(".class")) {
			code = code.substring(0, code.length() - ".class".length());
		}
		AppletHost a = new AppletHost(this, String.valueOf(lastId.incrementAndGet()), page, base,
				jars.toArray(new URL[0]), code.replace('/', '.'), name, width, height, params);
		applets.put(a.id, a);
		a.start();
		return a;
	}

	public AppletHost applet(String id) {
		return applets.get(id);
	}

	/**
	 * The started applets of the page at documentBase, or only those of the given name.
	 */
	List<Applet> applets(URL documentBase, String name) {
		List<Applet> l = new ArrayList<Applet>();
		for (AppletHost a : applets.values()) {
			if (a.getDocumentBase().toString().equals(documentBase.toString())
					&& (name == null || name.equalsIgnoreCase(a.name)) && a.applet() != null) {
				l.add(a.applet());
			}
		}
		return l;
	}

	/**
	 * Stops and destroys the applet, as the plug-in does when its element leaves the page.
	 */
	public void unload(String id) {
		AppletHost a = applets.remove(id);
		if (a != null) {
			a.stop();
		}
	}

	/**
	 * Stops answering, then stops and destroys every applet.
	 */
	public void stop() {
		server.stop(0);
		for (String id : new ArrayList<String>(applets.keySet())) {
			unload(id);
		}
	}

	private void handle(HttpExchange x) throws IOException {
		Headers h = x.getResponseHeaders();
		h.set("Access-Control-Allow-Origin", "*");
		h.set("Access-Control-Expose-Headers", "X-Java-Type");
		h.set("Content-Type", "text/plain; charset=utf-8");
		String path = x.getRequestURI().getPath();
		try {
			if (x.getRequestMethod().equals("OPTIONS")) {
				h.set("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
				String rh = x.getRequestHeaders().getFirst("Access-Control-Request-Headers");
				h.set("Access-Control-Allow-Headers", rh == null ? "Content-Type" : rh);
				h.set("Access-Control-Allow-Private-Network", "true");
				reply(x, 204, null);
				return;
			}
			Map<String, String> p = params(x);
			if (path.equals("/plugin.js")) {
				h.set("Content-Type", "text/javascript; charset=utf-8");
				try (InputStream in = PluginHost.class.getResourceAsStream("plugin.js")) {
					reply(x, 200, new String(in.readAllBytes(), StandardCharsets.UTF_8));
				}
			} else if (path.equals("/load")) {
				Map<String, String> params = new LinkedHashMap<String, String>();
				for (Map.Entry<String, String> e : p.entrySet()) {
					if (e.getKey().startsWith("param.")) {
						params.put(e.getKey().substring("param.".length()), e.getValue());
					}
				}
				AppletHost a = load(p.get("documentbase"), p.get("codebase"), p.get("archive"),
						p.get("code"), p.get("name"), size(p.get("width")), size(p.get("height")),
						params);
				reply(x, 200, a.id + "\n" + String.join("\n", a.methodNames()));
			} else if (path.equals("/invoke")) {
				invoke(x, p);
			} else if (path.equals("/unload")) {
				unload(p.get("id"));
				reply(x, 204, null);
			} else {
				reply(x, 404, "no such path: " + path);
			}
		} catch (Throwable t) {
			t.printStackTrace();
			reply(x, 500, t.toString());
		}
	}

	private void invoke(HttpExchange x, Map<String, String> p) throws IOException {
		AppletHost a = applets.get(String.valueOf(p.get("id")));
		if (a == null) {
			reply(x, 404, "no applet " + p.get("id"));
			return;
		}
		int argc = 0;
		if (p.containsKey("argc")) {
			argc = Integer.parseInt(p.get("argc"));
		} else {
			while (p.containsKey("arg" + argc)) {
				argc++;
			}
		}
		String[] args = new String[argc];
		for (int i = 0; i < argc; i++) {
			args[i] = p.get("arg" + i);
		}
		Method m = a.method(p.get("method"), argc);
		if (m == null) {
			reply(x, 404, "applet " + a.id + " has no public method " + p.get("method") + " of "
					+ argc + " argument(s)");
			return;
		}
		x.getResponseHeaders().set("X-Java-Type", m.getReturnType().getName());
		Object r;
		try {
			r = a.invoke(m, args);
		} catch (Throwable t) {
			t.printStackTrace();
			reply(x, 500, t.toString());
			return;
		}
		reply(x, r == null ? 204 : 200, r == null ? null : String.valueOf(r));
	}

	private static int size(String s) {
		return s == null || s.isEmpty() ? 0 : Integer.parseInt(s.replace("px", "").trim());
	}

	private static Map<String, String> params(HttpExchange x) throws IOException {
		String q = x.getRequestURI().getRawQuery();
		String b = new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		Map<String, String> p = new LinkedHashMap<String, String>();
		for (String s : ((q == null ? "" : q) + "&" + b).split("&")) {
			if (s.isEmpty()) {
				continue;
			}
			int i = s.indexOf('=');
			p.put(URLDecoder.decode(i < 0 ? s : s.substring(0, i), StandardCharsets.UTF_8),
					i < 0 ? "" : URLDecoder.decode(s.substring(i + 1), StandardCharsets.UTF_8));
		}
		return p;
	}

	private static void reply(HttpExchange x, int status, String text) throws IOException {
		if (text == null) {
			x.sendResponseHeaders(status, -1);
		} else {
			byte[] b = text.getBytes(StandardCharsets.UTF_8);
			x.sendResponseHeaders(status, b.length == 0 ? -1 : b.length);
			try (OutputStream out = x.getResponseBody()) {
				out.write(b);
			}
		}
		x.close();
	}

	/**
	 * java -jar plugin-stub.jar [--port N] [--code CLASS --codebase URL [--archive JAR|URL,...]
	 * [--documentbase URL] [--name NAME] [--width W] [--height H] [--param NAME=VALUE]...]
	 */
	public static void main(String[] args) throws Exception {
		int port = DEFAULT_PORT;
		String codeBase = null;
		String documentBase = null;
		String archive = null;
		String code = null;
		String name = null;
		int width = 0;
		int height = 0;
		Map<String, String> params = new LinkedHashMap<String, String>();
		for (int i = 0; i + 1 < args.length; i += 2) {
			String v = args[i + 1];
			switch (args[i]) {
			case "--port": port = Integer.parseInt(v); break;
			case "--codebase": codeBase = v; break;
			case "--documentbase": documentBase = v; break;
			case "--archive": archive = v; break;
			case "--code": code = v; break;
			case "--name": name = v; break;
			case "--width": width = Integer.parseInt(v); break;
			case "--height": height = Integer.parseInt(v); break;
			case "--param": params.put(v.substring(0, v.indexOf('=')), v.substring(v.indexOf('=') + 1)); break;
			default: throw new IllegalArgumentException("unknown option " + args[i]);
			}
		}
		PluginHost host = start(port);
		Runtime.getRuntime().addShutdownHook(new Thread(host::stop));
		System.out.println("plugin: listening on http://127.0.0.1:" + host.port()
				+ "/ (page script: /plugin.js)");
		if (code != null) {
			if (archive != null && new File(archive).isFile()) {
				archive = new File(archive).toURI().toString();
			}
			AppletHost a = host.load(documentBase != null ? documentBase : codeBase, codeBase,
					archive, code, name, width, height, params);
			System.out.println("plugin: applet " + a.id + " (" + code + ") methods: "
					+ String.join(" ", a.methodNames()));
			try {
				a.awaitStart();
				System.out.println("plugin: applet " + a.id + " started");
			} catch (Throwable t) {
				System.out.println("plugin: " + t.getMessage());
			}
		}
	}
}
