package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.mf.dti.agent.modules.asset.AssetImportProfile;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The asset jobs of the DesktopIntegration applet against the server stand-in, through the
 * JobRegistry as the applet runs them.
 */
class AssetJobsTest {

    @TempDir
    static File dir;

    @BeforeAll
    static void start() throws Exception {
        int port;
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        stub.server.Server.main(new String[] { "--port", String.valueOf(port), "--static", dir.getPath(), "--users",
                "../stubs/server/users.conf" });
        ServerConnection.configure("127.0.0.1", port, false);
        ServerConnection cn = ServerConnector.openSession(null);
        String sid = cn.execute("system.logon", "<domain>test</domain><user>alice</user><password>alice-pw</password>")
                .selectText("session");
        cn.disconnect();
        ServerConnection.setHttpCookie(sid);
        TaskDispatcher.startDispatcher();
    }

    /** A file old enough to have settled (the compiler waits 30 s for newer ones). */
    static File file(String path, String text) throws Exception {
        File f = new File(dir, path);
        f.getParentFile().mkdirs();
        Files.writeString(f.toPath(), text);
        f.setLastModified(System.currentTimeMillis() - 60000);
        return f;
    }

    static XmlElement xml(String s) throws Exception {
        return new XmlDoc().parseString(s);
    }

    /** Registers and starts the job, waits for it to end and answers its description. */
    static XmlElement run(JobTask job) throws Exception {
        long ticket = JobRegistry.addJob(job);
        job.submit();
        for (int i = 0; i < 400 && !JobRegistry.isDone(job); i++) {
            Thread.sleep(50);
        }
        XmlElement d = xml(JobRegistry.describeJob(ticket));
        assertTrue(JobRegistry.removeFinished(ticket));
        return d;
    }

    static XmlElement asset(String id) throws Exception {
        ServerConnection cn = ServerConnector.openSession(null);
        try {
            return cn.execute("asset.get", "<id>" + id + "</id>").findElement("asset");
        } finally {
            cn.disconnect();
        }
    }

    static Vector imports(String path, String profile) throws Exception {
        Vector v = new Vector();
        v.add(new FileImport(path, "imp", xml("<geoshape><point>1</point></geoshape>"),
                xml("<meta><title>t</title></meta>"), xml("<related><to>9</to></related>"), profile));
        return v;
    }

    static DownloadAssetsTask download(String id, File to, boolean unzip, boolean overwrite) throws Exception {
        Vector ids = new Vector();
        ids.add(new XmlElement("id", id));
        return new DownloadAssetsTask("url", ids, null, false, null, unzip, to, overwrite);
    }

    @Test
    void importWalksADirectoryIntoAssetsWithContentAndMeta() throws Exception {
        file("in/a.txt", "alpha");
        file("in/sub/b.txt", "beta!");
        XmlElement d = run(new ImportAssetsTask("url", imports(new File(dir, "in").getPath(), "")));
        assertEquals("completed", d.selectText("@status"));
        assertEquals("import-assets", d.selectText("@type"));
        assertEquals("2", d.selectText("nb-files"));
        assertEquals("10", d.selectText("nb-bytes"));
        XmlElement a = asset("path=/imp/in/sub/b.txt");
        assertEquals("5", a.selectText("content/size"));
        assertEquals("t", a.selectText("meta/title"));
        assertEquals("1", a.selectText("geoshape/point"));
        assertEquals("9", a.selectText("related/to"));

        File out = new File(dir, "out1");
        out.mkdir();
        // The namespace stands for the assets in it.
        Vector ns = new Vector();
        ns.add(new XmlElement("namespace", "imp/in/sub"));
        d = run(new DownloadAssetsTask("url", null, ns, false, null, false, out, false));
        assertEquals("completed", d.selectText("@status"));
        assertEquals("1", d.selectText("nb-files"));
        assertEquals("beta!", Files.readString(new File(out, "b.txt").toPath()));
    }

    @Test
    void createThenModifyAnAssetThenDownloadItsArchiveUnpacked() throws Exception {
        Vector files = new Vector();
        files.add(file("c/one.txt", "one").getPath());
        files.add(file("c/two.txt", "two").getPath());
        Vector acl = new Vector();
        acl.add(xml("<acl><actor>bob</actor></acl>"));
        AssetSubmitTask create = new AssetSubmitTask("url", -1, "made", "pair", null, null, acl,
                xml("<meta><a>1</a><b>2</b></meta>"), false, 0, null, files);
        XmlElement d = run(create);
        assertEquals("completed", d.selectText("@status"));
        String id = d.selectText("id");
        XmlElement a = asset("path=/made/pair");
        assertEquals(id, a.selectText("@id"));
        assertEquals("bob", a.selectText("acl/actor"));

        files.remove(1);
        run(new AssetSubmitTask("url", Long.parseLong(id), null, null, null, null, null,
                xml("<meta><b>3</b></meta>"), false, 0, null, files));
        assertEquals("1", asset(id).selectText("meta/a"));
        assertEquals("3", asset(id).selectText("meta/b"));
        files.set(0, new File(dir, "c/two.txt").getPath());
        files.add(new File(dir, "c/one.txt").getPath());
        d = run(new AssetSubmitTask("url", Long.parseLong(id), null, null, null, null, null,
                xml("<meta><c>4</c></meta>"), true, 0, null, files));
        assertEquals("modify-asset", d.selectText("@type"));
        a = asset(id);
        assertEquals(null, a.selectText("meta/a"));
        assertEquals("4", a.selectText("meta/c"));

        File out = new File(dir, "out2");
        out.mkdir();
        Files.writeString(new File(out, "one.txt").toPath(), "kept");
        d = run(download(id, out, true, false));
        assertEquals("1", d.selectText("nb-files"));
        assertEquals("kept", Files.readString(new File(out, "one.txt").toPath()));
        assertEquals("two", Files.readString(new File(out, "two.txt").toPath()));
        d = run(download(id, out, true, true));
        assertEquals("2", d.selectText("nb-files"));
        assertEquals("one", Files.readString(new File(out, "one.txt").toPath()));
    }

    @Test
    void missingFilesProfilesAssetsAndFoldersEndTheJobInError() throws Exception {
        XmlElement d = run(new ImportAssetsTask("url", imports(new File(dir, "none").getPath(), null)));
        assertEquals("error", d.selectText("@status"));
        assertTrue(d.selectText("error").contains("none"), d.toString());

        file("p.txt", "p");
        FileImport fi = (FileImport) imports(new File(dir, "p.txt").getPath(), "nosuch").get(0);
        assertThrows(AssetImportProfile.ExNotFound.class, () -> fi.getConstruct());
        d = run(new ImportAssetsTask("url", imports(new File(dir, "p.txt").getPath(), "nosuch")));
        assertEquals("The profile nosuch does not exist", d.selectText("error"));

        d = run(download("999999", dir, false, false));
        assertEquals("error", d.selectText("@status"));
        assertTrue(d.selectText("error").contains("999999"), d.toString());
        d = run(download("1", new File(dir, "nowhere"), false, false));
        assertTrue(d.selectText("error").contains("nowhere"), d.toString());
    }

    @Test
    void terminateStopsARunningImport() throws Exception {
        File big = new File(dir, "big.bin");
        try (RandomAccessFile f = new RandomAccessFile(big, "rw")) {
            f.setLength(64L << 20);
        }
        big.setLastModified(System.currentTimeMillis() - 60000);
        ImportAssetsTask job = new ImportAssetsTask("url", imports(big.getPath(), null));
        long ticket = JobRegistry.addJob(job);
        job.submit();
        while (job.getBytes() == 0 && !JobRegistry.isDone(job)) {
            Thread.sleep(5);
        }
        JobRegistry.terminateJob(ticket, false);
        for (int i = 0; i < 200 && job.getStatus() != JobStatus.TERMINATED; i++) {
            Thread.sleep(50);
        }
        assertEquals("terminated", JobRegistry.getStatus(ticket));
        assertTrue(job.getBytes() < big.length());
        assertThrows(Exception.class, () -> asset("path=/imp/big.bin"));
    }
}
