/*
 * Tests the desktop integration chain through the example pages in headless Chromium. start() runs
 * once: it copies the applet and agent jars from the classpath into the served folder, starts the
 * server, the plug-in host and a loopback HTTP server that queues each report the page posts, and
 * writes a small folder of sample files. Each test opens a page whose query names the actions,
 * then log() takes the next report from the queue and kills the browser. The report queue is
 * shared by all tests, so each page opened is read by exactly one log call, in order.
 */
package arc.mf.client.dti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.AgentFiles;
import app.client.AgentProcess;

import com.sun.net.httpserver.HttpServer;

import java.awt.Frame;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JComponent;
import javax.swing.JFrame;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.agent.Agent;
import stub.plugin.PluginHost;
import stub.server.Server;

/**
 * The desktop integration chain in headless Chromium: the example page (target/www) from the server
 * stand-in, the DTI applet (dti/dti.jar beside it) in the plug-in stand-in, the agent stand-in
 * (dti/dtiagent.jar) that the applet starts. The page posts its lines here when done. Needs a
 * display for the applet: Xvfb.
 */
class DTITest {

    static int port;
    static File dir;
    static File folder;
    static PluginHost plugin;
    static HttpServer reports;
    /**
     * One entry per posted report; a report left unread would be taken by the next log call.
     */
    static BlockingQueue<String> logs = new LinkedBlockingQueue<String>();

    @BeforeAll
    static void start() throws Exception {
        dir = Files.createTempDirectory("dti").toFile();
        System.setProperty("arcitecta.config", new File(dir, "config").getPath());
        File jars = new File("target/www/example/dti");
        jars.mkdirs();
        // Copies the file each class was loaded from (its code source) under the name the page
        // loads it by.
        copy(arc.mf.dti.applet.DTIApplet.class, new File(jars, "dti.jar"));
        copy(Agent.class, new File(jars, "dtiagent.jar"));
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Server.main(new String[] {"--port", String.valueOf(port), "--static", "target/www",
                "--assets", new File(dir, "assets").getPath()});
        // Its port is read back through plugin.port() when open() builds page URLs.
        plugin = PluginHost.start(0);
        // Loopback only; port 0 lets the system pick a free port, which open() passes to the page
        // as report.
        reports = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        reports.createContext("/", x -> {
            logs.add(new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // 204 with length -1 answers with no body.
            x.sendResponseHeaders(204, -1);
            x.close();
        });
        reports.start();
        // Sample folder: a directory sub and three files of 3, 5 and 5 bytes. With filter FILES,
        // entries 1 to 2 of the three sorted files are b.txt and c.dat, matching "files: 1-2 of 3"
        // below.
        folder = new File(dir, "files");
        new File(folder, "sub").mkdirs();
        Files.writeString(new File(folder, "a.txt").toPath(), "abc");
        Files.writeString(new File(folder, "b.txt").toPath(), "hello");
        Files.writeString(new File(folder, "c.dat").toPath(), "12345");
    }

    @AfterAll
    static void stop() {
        // Stops the agent first, then the plug-in host, then the report server.
        AgentProcess.stop();
        plugin.stop();
        reports.stop(0);
    }

    static void copy(Class c, File to) throws Exception {
        // The code source location is a URL, turned into a URI and then a path for Files.copy.
        Files.copy(Path.of(c.getProtectionDomain().getCodeSource().getLocation().toURI()), to.toPath(),
                StandardCopyOption.REPLACE_EXISTING);
    }

    /** Opens page?query (user alice of domain test) from host in Chromium, with its further flags. */
    static Process open(String host, String page, String query, String... flags) throws Exception {
        // The resolver rule maps dti.test to loopback inside Chromium only; each browser gets its
        // own profile under the temporary directory.
        List<String> command = new ArrayList<String>(List.of("chromium", "--headless", "--no-sandbox", "--disable-gpu",
                "--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update",
                "--disable-sync", "--host-resolver-rules=MAP dti.test 127.0.0.1",
                "--user-data-dir=" + Files.createTempDirectory(dir.toPath(), "chromium"),
                "http://" + host + ":" + port + "/example/" + page + "?domain=test&user=alice&password=alice-pw&plugin="
                        + plugin.port() + "&report=http://127.0.0.1:" + reports.getAddress().getPort() + "/&" + query));
        // Extra flags, such as --user-agent, follow the standard ones.
        command.addAll(List.of(flags));
        // Browser output is discarded, because the page reports by posting to the report server
        // instead.
        return new ProcessBuilder(command).redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
    }

    /** The lines the page posts when done. */
    static String log(Process p) throws Exception {
        try {
            // Waits up to 120 s for the page's report; a timeout gives null and fails the test.
            String log = logs.poll(120, TimeUnit.SECONDS);
            assertNotNull(log);
            assertTrue(log.endsWith("done\n"), log);
            return log;
        } finally {
            // Runs even when a check fails, so that no browser or helper process outlives its
            // test; child processes are ended before the browser itself.
            p.descendants().forEach(ProcessHandle::destroy);
            p.destroy();
            p.waitFor(30, TimeUnit.SECONDS);
        }
    }

    static String log(String query) throws Exception {
        // The default page: index.html loaded from 127.0.0.1.
        return log(open("127.0.0.1", "index.html", query));
    }

    static String arg(String s) {
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    /**
     * The regex prefix of every successful logon and install; sessionId is any hex string.
     */
    static final String INSTALLED = "logon: haveSession=true sessionId=[0-9a-f]+ user=alice domain=test\n"
            + "applet ready: Desktop Integration\nagent ready\nagent listener: enabled\n"
            + "install: activated DTI.enabled=true LocalAgent.enabled=true\n";

    @Test
    void installListsLocalFilesAndRunsServicesWithThemThroughTheAgent() throws Exception {
        // Lists the roots, lists entries 1 to 3 of the files, then creates an asset from the local
        // b.txt through the agent.
        String created = log("do=logon,install,monitor,roots,files,execute&path=" + arg(folder.getPath())
                + "&start=1&end=3&filter=FILES&service=asset.create&args=" + arg("<name>b.txt</name>") + "&local="
                + arg(folder + "/b.txt"));
        // A monitor of the applet, found by its id, once applet and agent are up: it hears of both at once.
        Matcher m = Pattern.compile(INSTALLED + "applet ready: Desktop Integration\nagent ready\nmonitor\n"
                + "roots: 0-0 of 1\n  / D /\nfiles: 1-2 of 3\n  b.txt 5 " + folder + "/b.txt\n  c.dat 5 " + folder + "/c.dat\nexecute: <response><id version=\"1\">(\\d+)</id></response>\ndone\n")
                .matcher(created);
        // matches() checks the whole log, so no extra line may appear.
        assertTrue(m.matches(), created);

        // asset.get saves the asset's content here through the agent.
        File out = new File(dir, "out.txt");
        // The agent answers file.open only when it fails: the open goes first, so that its answer comes before done.
        String got = log("do=logon,install,open,remote,proxy&service=asset.get&args=" + arg("<id>" + m.group(1) + "</id>")
                + "&output=" + arg(out.getPath()) + "&open=" + arg(folder + "/missing.txt") + "&proxyuser=u&proxypassword=p");
        // The open error is logged asynchronously, so its line can fall anywhere in the log and is
        // checked separately.
        assertTrue(got.matches("(?s)" + INSTALLED + "open: true\n.*remote: <response><asset id=\"" + m.group(1)
                + "\".*<name>b.txt</name>.*\nproxy: succeeded\ndone\n"), got);
        assertTrue(got.contains("agent error: file.open: ExServiceError java.io.FileNotFoundException: No such file: "
                + folder + "/missing.txt\n"), got);
        // "hello" is the content of b.txt, uploaded by the previous page and fetched back into
        // out.txt.
        assertEquals("hello", Files.readString(out.toPath()));

        // Internet Explorer 7 sends the agent requests through the applet; a failed open is reported all the same.
        got = log(open("127.0.0.1", "index.html", "do=logon,install,open&open=" + arg(folder + "/missing.txt"),
                "--user-agent=Mozilla/4.0 (compatible; MSIE 7.0; Windows NT 6.0) AppleWebKit/537.36"));
        // With this user agent the agent error comes before "open: true", the reverse of the order
        // the other browser allows.
        assertTrue(got.matches(INSTALLED + "agent error: file.open: ExServiceError java.io.FileNotFoundException: No such file: "
                + Pattern.quote(folder + "/missing.txt") + "\nopen: true\ndone\n"), got);
    }

    @Test
    void dropZoneListsWhatIsDroppedOnIt() throws Exception {
        // x and y place the drop zone on screen.
        Process p = open("127.0.0.1", "index.html", "do=logon,install,dropzone&x=300&y=200");
        JFrame zone = null;
        // Polls every 100 ms, up to 600 times (60 s), for an undecorated visible frame in this
        // JVM, where the applet runs.
        for (int i = 0; i < 600 && zone == null; i++) {
            Thread.sleep(100);
            for (Frame f : Frame.getFrames()) {
                if (f.isUndecorated() && f.isVisible()) {
                    zone = (JFrame) f;
                }
            }
        }
        assertNotNull(zone);
        // The drop panel is the first component of the frame's content pane.
        JComponent panel = (JComponent) zone.getContentPane().getComponent(0);
        List<File> files = List.of(new File(folder, "sub"), new File(folder, "a.txt"));
        // Simulates a drop by giving the panel's transfer handler a file-list Transferable
        // directly, with no real drag.
        assertTrue(panel.getTransferHandler().importData(panel, new Transferable() {
            public DataFlavor[] getTransferDataFlavors() {
                return new DataFlavor[] {DataFlavor.javaFileListFlavor};
            }

            public boolean isDataFlavorSupported(DataFlavor f) {
                return DataFlavor.javaFileListFlavor.equals(f);
            }

            public Object getTransferData(DataFlavor f) {
                return files;
            }
        }));
        String log = log(p);
        // The log lists the dropped names as [a.txt, sub], not in the order they were handed over.
        assertTrue(log.endsWith("\ndropped: [a.txt, sub]\ndropzone hidden: null\ndone\n"), log);

        // The drop target shown, the applet installed again: the new target goes where it is shown.
        log = log("do=logon,install,target,reinstall,target&x=300&y=200");
        // x=300 and y=200 give 290px 190px, 10 px up and left, both before and after the
        // reinstall.
        assertTrue(log.matches(INSTALLED + "target: 290px 190px\napplet ready: Desktop Integration\nagent ready\n"
                + "agent listener: enabled\ninstall: activated DTI.enabled=true LocalAgent.enabled=true\ntarget: 290px 190px\ndone\n"), log);
    }

    @Test
    void installFailsWhenTheAgentCannotStartOrReachTheServer() throws Exception {
        // This JVM, where the applet runs, resolves dti.test (src/test/resources/hosts); the agent can't.
        String log = log(open("dti.test", "index.html", "do=logon,install"));
        String reason = "Could not resolve host name: dti.test. This may mean the host environment must be using a secure"
                + " proxy and/or firewall.";
        assertTrue(log.endsWith("agent failed: " + reason + "\nagent listener: disabled\ninstall failed: " + reason + "\ndone\n"), log);

        // No agent runs, none is installed and the server has none to download: the ready applet can't start one.
        AgentProcess.stop();
        // Removes the installed agent jar as well as the server's copy, so no agent can be found
        // or downloaded.
        Files.deleteIfExists(AgentFiles.getJarFile().toPath());
        Path jar = Path.of("target/www/example/dti/dtiagent.jar");
        Path away = Files.move(jar, dir.toPath().resolve("dtiagent.jar"));
        try {
            log = log("do=logon,install");
        } finally {
            // Puts the jar back even when the page fails, since later tests serve it.
            Files.move(away, jar);
        }
        reason = "Failed to start or connect.";
        assertTrue(log.endsWith("applet ready: Desktop Integration\nagent failed: " + reason + "\nagent listener: disabled\n"
                + "install failed: " + reason + "\ndone\n"), log);
    }

    @Test
    void pluginEnvironmentGoesThroughTheHost() throws Exception {
        File portFile = new File(dir, "agent.port");
        // Starts an agent in this JVM, which writes its port to portFile as decimal text.
        Agent.main(new String[] {"--port-file", portFile.getPath()});
        String agent = "http://localhost:" + Files.readString(portFile.toPath()) + "/__svc__";
        String log = log(open("127.0.0.1", "plugin.html", "do=state,icon,execute,roots&file=a.txt&agent=" + arg(agent)
                + "&service=asset.namespace.store.name&args=" + arg("<namespace>a</namespace>")));
        // The page has no session of its own: the host's runs the request and is the icon's.
        assertTrue(log.matches("state: haveSession=false sessionId=([0-9a-f]+) DTI.enabled=true serviceURL=" + agent + "\n"
                + "icon: /mflux/icon\\.mfjp\\?_skey=\\1&ext=txt&size=16\n"
                + "execute: <response><store>data</store></response>\nroots: 0-0 of 1\n  / D /\ndone\n"), log);
        // The host tells of a failed request: the handler hears of it.
        log = log(open("127.0.0.1", "plugin.html", "do=execute&service=no.such.service"));
        // A failed request in the host reaches the page only as this generic message.
        assertEquals("execute error: Exception: The plug-in's request failed\ndone\n", log);
    }
}
