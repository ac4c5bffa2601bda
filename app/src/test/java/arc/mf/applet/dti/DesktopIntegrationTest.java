package arc.mf.applet.dti;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.ServerConnection;
import app.client.ServerConnector;
import app.client.VersionInfo;
import app.client.XmlElement;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import stub.plugin.AppletHost;
import stub.plugin.PluginHost;
import stub.server.Server;

/**
 * The applet's jobs, each called as page script calls it: the applet (from target/classes) runs in
 * the Java plug-in stand-in, against the server stand-in, with its config folder in a test folder.
 */
class DesktopIntegrationTest {

    static File dir;
    static String url;
    static String session;
    static PluginHost plugin;
    static AppletHost applet;

    @BeforeAll
    static void start() throws Throwable {
        dir = Files.createTempDirectory("dti").toFile().getCanonicalFile();
        System.setProperty("arcitecta.config", new File(dir, "config").getPath());
        int port = freePort();
        url = "http://127.0.0.1:" + port + "/";
        Server.main(new String[] { "--port", String.valueOf(port), "--static", dir.getPath(), "--users",
                "../stubs/server/users.conf" });
        ServerConnection.configure("127.0.0.1", port, false);
        session = execute("system.logon", "<domain>test</domain><user>alice</user><password>alice-pw</password>")
                .selectText("session");
        ServerConnection.setHttpCookie(session);
        plugin = PluginHost.start(0);
        applet = load();
        call("setHttpCookie", session);
    }

    @AfterAll
    static void stop() {
        plugin.stop();
        System.clearProperty("arcitecta.config");
    }

    static int freePort() throws Exception {
        try (ServerSocket s = new ServerSocket(0)) {
            return s.getLocalPort();
        }
    }

    static AppletHost load() throws Exception {
        AppletHost a = plugin.load(url, url + "dti/", new File("target/classes").toURI().toString(),
                DesktopIntegration.class.getName(), "dti", 100, 100, new HashMap<String, String>());
        a.awaitStart();
        return a;
    }

    static String call(String method, Object... args) throws Throwable {
        String[] s = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            s[i] = String.valueOf(args[i]);
        }
        return applet.call(method, s);
    }

    static XmlElement xml(String s) throws Exception {
        return new XmlDoc().parseString(s);
    }

    /** A service call on the server stand-in, beside the applet, in alice's session. */
    static XmlElement execute(String service, String args) throws Exception {
        ServerConnection cn = ServerConnector.openSession(null);
        try {
            return cn.execute(service, args);
        } finally {
            cn.disconnect();
        }
    }

    /** A file old enough to have settled (the import waits 30 s for newer ones). */
    static String file(String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        f.setLastModified(System.currentTimeMillis() - 60000);
        return f.getPath();
    }

    /** Runs the job of the ticket the call answered to its end; its description. */
    static XmlElement job(String result) throws Throwable {
        long t = xml(result).selectLong("ticket");
        awaitJob(t);
        return xml(call("describeJob", ticket(t, "")));
    }

    static String ticket(long ticket, String more) {
        return "<job><ticket>" + ticket + "</ticket>" + more + "</job>";
    }

    /**
     * Polls the job's status until it is no longer waiting or running (20 s at most).
     */
    static String awaitJob(long ticket) throws Throwable {
        String status = null;
        for (int i = 0; i < 1000 && (status = call("statusOfJob", ticket(ticket, ""))).matches(
                "waiting|preparing|executing|terminating"); i++) {
            Thread.sleep(20);
        }
        return status;
    }

    static Set<Thread> dispatchers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t.getName().equals("DTI Dispatcher"))
                .collect(Collectors.toSet());
    }

    @Test
    void initMakesWorkAreaAndDatabaseFolderAndStartStopRunTheDispatcher() throws Throwable {
        Set<Thread> before = dispatchers();
        AppletHost a = load();
        File dti = new File(dir, "config/DTI");
        assertEquals("true", a.call("isReady"));
        assertEquals(VersionInfo.getVersion(), a.call("version"));
        assertEquals(new File(dti, "Working").getPath(), a.call("workAreaPath"));
        assertTrue(new File(dti, "Working").isDirectory() && new File(dti, ".DB").isDirectory());
        assertTrue(a.call("getAppletInfo").startsWith("Desktop Integration"));

        Set<Thread> started = dispatchers();
        started.removeAll(before);
        assertEquals(1, started.size());
        plugin.unload(a.id);
        Thread dispatcher = started.iterator().next();
        dispatcher.join(5000);
        assertFalse(dispatcher.isAlive());
    }

    @Test
    void listsAndChecksLocalFiles() throws Throwable {
        File tree = new File(dir, "tree");
        File sub = new File(tree, "sub");
        File file = new File(tree, "f.txt");
        sub.mkdirs();
        Files.writeString(file.toPath(), "hello");

        XmlElement all = xml(call("listFilesAndDirectories", tree));
        assertEquals(sub.getPath(), all.selectText("directory/path"));
        assertEquals("5", all.selectText("file/size"));
        XmlElement dirs = xml(call("listDirectories", tree));
        assertEquals("sub", dirs.selectText("directory/name"));
        assertNull(dirs.selectText("file"));
        XmlElement files = xml(call("listFiles", tree));
        assertEquals("f.txt", files.selectText("file/name"));
        assertNull(files.selectText("directory"));
        assertEquals("/", xml(call("listRootDirectories")).selectText("directory[path='/']/name"));
        assertNull(call("listFiles", new File(dir, "missing")));

        assertEquals("true", call("fileExists", file));
        assertEquals("false", call("fileExists", sub));
        assertEquals("true", call("directoryExists", sub));
        assertEquals("false", call("directoryExists", file));
        assertEquals("3", call("numberOfFiles", tree));
        assertEquals("0", call("numberOfFiles", new File(dir, "missing")));
    }

    @Test
    void countsAndDeletesUnderTheWorkArea() throws Throwable {
        File tree = new File(call("workAreaPath"), "tree");
        new File(tree, "a/b").mkdirs();
        Files.writeString(new File(tree, "a/x.txt").toPath(), "x");
        Files.writeString(new File(tree, "y.txt").toPath(), "y");

        for (String count : new String[] { "countFiles", "countReadableFiles" }) {
            XmlElement d = job(call(count, tree));
            assertEquals("completed", d.selectText("@status"));
            assertEquals("2", d.selectText("nb-files"));
        }

        assertEquals("<result><can-delete>true</can-delete></result>", call("canDeleteFileOrDirectory", tree));
        assertEquals("<result><can-delete>false</can-delete></result>", call("canDeleteFileOrDirectory", dir));
        assertEquals("<result><nb-directories>3</nb-directories><nb-files>2</nb-files></result>",
                call("deleteFileOrDirectory", tree));
        assertFalse(tree.exists());
        assertEquals("<result><nb-directories>0</nb-directories><nb-files>0</nb-files><failed>" + tree
                + "</failed></result>", call("deleteFileOrDirectory", tree));
    }

    @Test
    void jobRegistryDescribesTerminatesAndRemovesJobs() throws Throwable {
        long done = xml(call("countFiles", dir)).selectLong("ticket");
        long running = xml(call("countFiles", "/")).selectLong("ticket");
        call("terminateJob", ticket(running, "<remove>false</remove>"));
        assertEquals("terminated", awaitJob(running));
        assertEquals("completed", awaitJob(done));

        XmlElement jobs = xml(call("describeAllJobs"));
        assertEquals("count-files", jobs.selectText("job[@id='" + done + "']/@type"));
        assertEquals("terminated", jobs.selectText("job[@id='" + running + "']/@status"));
        assertEquals(dir.getPath(), xml(call("describeJob", ticket(done, ""))).selectText("path"));

        // Only completed or failed jobs are removed; terminating with remove drops any job.
        assertEquals("false", call("removeJob", ticket(running, "")));
        assertEquals("true", call("removeJob", ticket(done, "")));
        call("terminateJob", ticket(running, "<remove>true</remove>"));
        assertNull(call("statusOfJob", ticket(running, "")));
        assertNull(call("describeJob", ticket(done, "")));

        // A running import stops at its next write, and its asset is not made.
        File big = new File(dir, "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(64L << 20);
        }
        big.setLastModified(System.currentTimeMillis() - 60000);
        long importing = xml(call("importAssets", url, "<import><namespace>big</namespace><file><path>" + big
                + "</path></file></import>")).selectLong("ticket");
        for (int i = 0; i < 4000 && xml(call("describeJob", ticket(importing, ""))).selectLong("nb-bytes") == 0; i++) {
            Thread.sleep(5);
        }
        call("terminateJob", ticket(importing, "<remove>false</remove>"));
        assertEquals("terminated", awaitJob(importing));
        assertTrue(xml(call("describeJob", ticket(importing, ""))).selectLong("nb-bytes") < big.length());
        assertThrows(Exception.class, () -> execute("asset.get", "<id>path=/big/big.bin</id>"));
    }

    @Test
    void keepsRecordsInTheLocalDatabase() throws Throwable {
        String notes = "<db><document>notes</document>";
        assertEquals("1", call("createDB", notes + "<xml>&lt;n&gt;&lt;t&gt;a&lt;/t&gt;&lt;/n&gt;</xml></db>"));
        assertEquals("2", call("createDB", notes + "<xml>&lt;n&gt;&lt;t&gt;b&lt;/t&gt;&lt;/n&gt;</xml></db>"));
        call("updateDB", notes + "<id>1</id><xml>&lt;n&gt;&lt;t&gt;c&lt;/t&gt;&lt;/n&gt;</xml></db>");
        assertEquals("<n><t>c</t></n>", call("retrieveDB", notes + "<id>1</id></db>"));
        assertEquals("<results><id>1</id></results>", call("searchDB", notes + "<xpath>n[t='c']</xpath></db>"));
        call("deleteDB", notes + "<id>2</id></db>");
        Throwable gone = assertThrows(Throwable.class, () -> call("retrieveDB", notes + "<id>2</id></db>"));
        assertTrue(gone.getMessage().contains("Record not found"));
    }

    @Test
    void checksAndLaunchesExternalApplications() throws Throwable {
        assertEquals("true", call("externalApplicationExists", "cp"));
        assertEquals("false", call("externalApplicationExists", "/bin/no-such-application"));
        File from = new File(dir, "from.txt");
        File to = new File(dir, "to.txt");
        Files.writeString(from.toPath(), "copied");
        assertEquals("0", call("launchExternalApplication",
                "<launch><arg>cp</arg><arg>" + from + "</arg><arg>" + to + "</arg></launch>"));
        assertEquals("copied", Files.readString(to.toPath()));
        assertThrows(java.io.IOException.class,
                () -> call("launchExternalApplication", "<launch><arg>no-such-application</arg></launch>"));
    }

    @Test
    void importsCreatesModifiesAndDownloadsAssetsInThePageSession() throws Throwable {
        file("in/a.txt", "alpha");
        file("in/sub/b.txt", "beta!");
        XmlElement d = job(call("importAssets", url, "<import><namespace>imp</namespace><meta><title>t</title></meta>"
                + "<geoshape><point>1</point></geoshape><related><to>9</to></related><file><path>" + dir + "/in</path></file></import>"));
        assertEquals("completed", d.selectText("@status"), d.toString());
        assertEquals("2", d.selectText("nb-files"));
        assertEquals("10", d.selectText("nb-bytes"));
        XmlElement a = execute("asset.get", "<id>path=/imp/in/sub/b.txt</id>").findElement("asset");
        assertEquals("5", a.selectText("content/size"));
        assertEquals("t", a.selectText("meta/title"));
        assertEquals("1", a.selectText("geoshape/point"));
        assertEquals("9", a.selectText("related/to"));
        assertNull(call("importAssets", url, "<import><namespace>imp</namespace></import>"));
        // A missing file or an unknown profile ends the job in error before anything is sent.
        d = job(call("importAssets", url, "<import><namespace>imp</namespace><file><path>" + dir + "/none</path></file></import>"));
        assertEquals("error", d.selectText("@status"));
        assertTrue(d.selectText("error").contains("none"), d.toString());
        d = job(call("importAssets", url, "<import><namespace>imp</namespace><file><path>" + dir + "/in</path><profile>nosuch"
                + "</profile></file></import>"));
        assertEquals("The profile nosuch does not exist", d.selectText("error"));
        File sub = new File(dir, "out/sub");
        sub.mkdirs();
        // The namespace stands for the assets in it.
        assertEquals("1", job(call("downloadAssets", url, "<download><namespace>imp/in/sub</namespace><to>" + sub
                + "</to></download>")).selectText("nb-files"));
        assertEquals("beta!", Files.readString(new File(sub, "b.txt").toPath()));

        String one = file("c/one.txt", "one");
        String two = file("c/two.txt", "two");
        d = job(call("createAsset", url, "<asset><namespace>made</namespace><name>pair</name><acl><actor>bob</actor></acl>"
                + "<meta><a>1</a><b>2</b></meta><replace-all-meta>false</replace-all-meta><file><path>" + one
                + "</path></file><file><path>" + two + "</path></file></asset>"));
        String id = d.selectText("id");
        assertEquals("bob", execute("asset.get", "<id>path=/made/pair</id>").selectText("asset[@id='" + id + "']/acl/actor"));
        String modify = "<asset><id>" + id + "</id><file><path>" + two + "</path></file>";
        assertEquals("completed", job(call("modifyAsset", url, modify + "<meta><b>3</b></meta>"
                + "<replace-all-meta>false</replace-all-meta></asset>")).selectText("@status"));
        assertEquals("1", execute("asset.get", "<id>" + id + "</id>").selectText("asset/meta/a"));
        assertEquals("3", execute("asset.get", "<id>" + id + "</id>").selectText("asset/meta/b"));
        job(call("modifyAsset", url, modify + "<file><path>" + one + "</path></file><meta><c>4</c></meta>"
                + "<replace-all-meta>true</replace-all-meta></asset>"));
        assertNull(execute("asset.get", "<id>" + id + "</id>").selectText("asset/meta/a"));
        assertNull(call("createAsset", url, "<asset><namespace>made</namespace><replace-all-meta>false</replace-all-meta></asset>"));

        File out = new File(dir, "out");
        Files.writeString(new File(out, "one.txt").toPath(), "kept");
        String download = "<download><id>" + id + "</id><to>" + out + "</to><decompress>true</decompress>";
        d = job(call("downloadAssets", url, download + "</download>"));
        assertEquals("1", d.selectText("nb-files"));
        assertEquals("1", d.selectText("nb-skipped"));
        assertEquals("kept", Files.readString(new File(out, "one.txt").toPath()));
        assertEquals("two", Files.readString(new File(out, "two.txt").toPath()));
        assertEquals("2", job(call("downloadAssets", url, download + "<overwrite>true</overwrite></download>")).selectText("nb-files"));
        assertEquals("one", Files.readString(new File(out, "one.txt").toPath()));
        d = job(call("downloadAssets", url, "<download><id>999999</id><to>" + out + "</to></download>"));
        assertEquals("error", d.selectText("@status"));
        assertTrue(d.selectText("error").contains("999999"), d.toString());
        d = job(call("downloadAssets", url, "<download><id>" + id + "</id><to>" + dir + "/nowhere</to></download>"));
        assertTrue(d.selectText("error").contains("nowhere"), d.toString());
    }

    @Test
    void asksForAndTakesTheCredentialsOfAProxy() throws Throwable {
        assertEquals("false", call("requireProxyAuthentication", url));

        InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), freePort());
        File conf = new File(dir, "tinyproxy.conf");
        Files.writeString(conf.toPath(), "Port " + address.getPort() + "\nListen 127.0.0.1\nAllow 127.0.0.1\n"
                + "BasicAuth proxyuser proxypw\n");
        Process proxy = new ProcessBuilder("tinyproxy", "-d", "-c", conf.getPath())
                .redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectErrorStream(true).start();
        try {
            for (int i = 0; !connects(address); i++) {
                assertTrue(i < 100, "tinyproxy does not start");
                Thread.sleep(100);
            }
            // The JVM's standard proxy settings, as the applet's init finds them (its selector
            // gives the proxy unresolved).
            System.setProperty("http.proxyHost", "localhost");
            System.setProperty("http.proxyPort", String.valueOf(address.getPort()));
            System.setProperty("http.nonProxyHosts", "");
            AppletHost a = load();
            clearProxyProperties();
            a.call("setHttpCookie", session);
            assertEquals("true", a.call("requireProxyAuthentication", url));
            assertEquals("false", a.call("setProxyUser", null, "proxyuser", "wrong"));
            assertEquals("true", a.call("setProxyUser", null, "proxyuser", "proxypw"));
            assertEquals("false", a.call("requireProxyAuthentication", url));
            plugin.unload(a.id);
        } finally {
            clearProxyProperties();
            proxy.destroy();
        }
    }

    static void clearProxyProperties() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }

    static boolean connects(InetSocketAddress address) {
        try (Socket s = new Socket(address.getAddress(), address.getPort())) {
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
