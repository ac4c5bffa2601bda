package arc.mf.dti.applet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.AgentProcess;
import app.client.VersionInfo;
import app.client.XmlElement;
import arc.xml.XmlDoc;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Point;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.ServerSocket;
import java.net.SocketAddress;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.stream.Stream;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.TransferHandler;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import stub.agent.Agent;
import stub.plugin.AppletHost;
import stub.plugin.PluginHost;
import stub.server.Server;

/**
 * DTIApplet as the page drives it: in the plug-in stand-in, loaded from dti/dti.jar of the
 * server stand-in, which also serves the agent stand-in as dti/dtiagent.jar. Needs a display.
 */
class DTIAppletTest {

    static final String NAME = "Desktop Integration";

    static File dir;
    static File config;
    static String page;
    static PluginHost plugin;
    static AppletHost applet;

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("dti-applet").toFile();
        File jars = new File(dir, "static/dti");
        jar(DTIApplet.class, new File(jars, "dti.jar"), null);
        jar(Agent.class, new File(jars, "dtiagent.jar"), Agent.class.getName());
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Server.main(new String[] {"--port", String.valueOf(port), "--static", new File(dir, "static").getPath()});
        page = "http://127.0.0.1:" + port + "/";
        config = new File(dir, "config");
        System.setProperty("arcitecta.config", config.getPath());
        plugin = PluginHost.start(0);
        applet = load(NAME);
    }

    @AfterAll
    static void stop() {
        System.setProperty("arcitecta.config", config.getPath());
        AgentProcess.stop();
        System.clearProperty("arcitecta.config");
        plugin.stop();
    }

    static AppletHost load(String name) throws Exception {
        AppletHost a = plugin.load(page, "dti/", "dti.jar", "arc.mf.dti.applet.DTIApplet.class", name, 21, 21, Map.of());
        a.awaitStart();
        return a;
    }

    @Test
    void answersThePageAndFindsItsProxy() throws Throwable {
        assertEquals("true", applet.call("isReady"));
        assertNotNull(VersionInfo.getVersion());
        assertEquals(VersionInfo.getVersion(), applet.call("version"));
        assertEquals(VersionInfo.getBuildDate(), applet.call("buildTime"));
        assertEquals(NAME, applet.call("getAppletInfo"));
        assertNull(applet.call("proxyHost"));
        assertNull(applet.call("proxyPort"));

        ProxySelector old = ProxySelector.getDefault();
        ProxySelector.setDefault(new ProxySelector() {
            // A proxy for the code base folder only, so that the applet's jar still loads
            public List<Proxy> select(URI uri) {
                return List.of(uri.getPath().endsWith("/") ? new Proxy(Proxy.Type.HTTP, InetSocketAddress.createUnresolved("proxy.test", 3128)) : Proxy.NO_PROXY);
            }

            public void connectFailed(URI uri, SocketAddress sa, IOException e) {
            }
        });
        try {
            AppletHost proxied = load("proxied");
            assertEquals("proxy.test", proxied.call("proxyHost"));
            assertEquals("3128", proxied.call("proxyPort"));
        } finally {
            ProxySelector.setDefault(old);
        }
    }

    @Test
    void launchesTheAgentPassesItRequestsAndStopsIt() throws Throwable {
        String jar = page + "dti/dtiagent.jar";
        assertEquals("0", applet.call("agentPortNumber", jar));
        String port = awaitPort(applet, jar);
        assertTrue(Integer.parseInt(port) > 0);
        assertEquals(port, applet.call("agentPortNumber", jar));
        assertTrue(new File(config, "dti/dtiagent.jar").isFile());
        // Another page's applet finds the running agent
        assertEquals(port, awaitPort(load("other page"), jar));

        File folder = new File(dir, "listed");
        new File(folder, "sub").mkdirs();
        Files.writeString(new File(folder, "a.txt").toPath(), "abc");
        XmlElement task = parse(applet.call("sendRequestToAgent", "<request><service name=\"file.list\"><args><path>"
                                            + folder + "</path></args></service></request>")).findElement("reply/result/task");
        assertEquals("2", task.selectText("total"));
        assertEquals("sub", task.selectText("files/directory/name"));
        assertEquals("a.txt", task.selectText("files/file/name"));
        assertEquals("3", task.selectText("files/file/size"));

        applet.call("terminateAgent");
        for (int i = 0; i < 100 && AgentProcess.getRunningPort() != -1; i++) {
            Thread.sleep(100);
        }
        assertEquals(-1, AgentProcess.getRunningPort());

        // No agent and no jar at that address: the launch fails, and the page reads null
        System.setProperty("arcitecta.config", new File(dir, "empty").getPath());
        assertNull(awaitPort(applet, page + "dti/missing.jar"));

        // A server that sends the agent chunked, without its length: all of it is saved
        System.setProperty("arcitecta.config", new File(dir, "chunked").getPath());
        byte[] agent = Files.readAllBytes(new File(dir, "static/dti/dtiagent.jar").toPath());
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", x -> {
            x.sendResponseHeaders(200, 0);
            try (OutputStream out = x.getResponseBody()) {
                out.write(agent);
            }
        });
        server.start();
        try {
            String chunked = "http://127.0.0.1:" + server.getAddress().getPort() + "/dtiagent.jar";
            assertTrue(Integer.parseInt(awaitPort(load("chunked"), chunked)) > 0);
            assertEquals(agent.length, new File(dir, "chunked/dti/dtiagent.jar").length());
        } finally {
            AgentProcess.stop();
            server.stop(0);
        }
    }

    @Test
    void dropZoneListsWhatIsDroppedUntilHidden() throws Throwable {
        assertEquals("false", applet.call("dropZoneIsVisible"));
        applet.call("showDropZoneAt", "100", "100");
        assertEquals("true", applet.call("dropZoneIsVisible"));
        assertNull(applet.call("droppedFiles"));

        File folder = new File(dir, "dropped");
        folder.mkdirs();
        File file = new File(dir, "dropped.txt");
        Files.writeString(file.toPath(), "12345");
        drop(find(applet.getApplet(NAME)), List.of(folder, file));
        XmlElement files = parse(applet.call("droppedFiles"));
        assertEquals(folder.getAbsolutePath(), files.selectText("directory/path"));
        assertEquals("dropped", files.selectText("directory/name"));
        assertEquals("dropped.txt", files.selectText("file/name"));
        assertEquals("5", files.selectText("file/size"));

        applet.call("hideDropZone");
        assertEquals("false", applet.call("dropZoneIsVisible"));
        assertEquals("false", parse(applet.call("droppedFiles")).selectText("visible"));

        // The heavy zone: a window of its own, centred on the given point
        applet.call("useHeavyDropZone");
        applet.call("showDropZoneAt", "300", "200");
        JFrame zone = (JFrame) Stream.of(Frame.getFrames()).filter(f -> f.isUndecorated() && f.isVisible()).findFirst().get();
        // The window system reports where it mapped the window before it reports the move.
        for (int i = 0; i < 50 && !zone.getLocation().equals(new Point(290, 190)); i++) {
            Thread.sleep(100);
        }
        assertEquals(new Point(290, 190), zone.getLocation());
        drop(find(zone), List.of(file));
        assertEquals("dropped.txt", parse(applet.call("droppedFiles")).selectText("file/name"));
        applet.call("hideDropZone");
        assertFalse(zone.isVisible());
    }

    static String awaitPort(AppletHost a, String jar) throws Throwable {
        String port = a.call("agentPortNumber", jar);
        for (int i = 0; i < 600 && "0".equals(port); i++) {
            Thread.sleep(100);
            port = a.call("agentPortNumber", jar);
        }
        return port;
    }

    static XmlElement parse(String xml) throws Throwable {
        return new XmlDoc().parseString(xml);
    }

    /** The drop zone's panel: the component that takes drops. */
    static JComponent find(Component c) {
        if (c instanceof JComponent && ((JComponent) c).getTransferHandler() != null) {
            return (JComponent) c;
        }
        for (Component child : c instanceof Container ? ((Container) c).getComponents() : new Component[0]) {
            JComponent found = find(child);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Drops the files on the zone as Swing does: canImport while dragging, then importData. */
    static void drop(JComponent zone, List<File> files) {
        Transferable t = new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavor.javaFileListFlavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return files;
            }
        };
        TransferHandler h = zone.getTransferHandler();
        assertTrue(h.canImport(zone, t.getTransferDataFlavors()));
        assertTrue(h.importData(zone, t));
    }

    /** The jar, or the classes folder, that holds the class, as a jar file at to. */
    static void jar(Class c, File to, String mainClass) throws Exception {
        Path from = Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI());
        to.getParentFile().mkdirs();
        if (Files.isRegularFile(from)) {
            Files.copy(from, to.toPath());
            return;
        }
        Manifest m = new Manifest();
        m.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
        if (mainClass != null) {
            m.getMainAttributes().put(Attributes.Name.MAIN_CLASS, mainClass);
        }
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(to), m); Stream<Path> files = Files.walk(from)) {
            for (Path p : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                out.putNextEntry(new JarEntry(from.relativize(p).toString().replace(File.separatorChar, '/')));
                Files.copy(p, out);
            }
        }
    }
}
