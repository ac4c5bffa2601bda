/*
 * Tests the compiled client end to end by loading its example page in headless Chromium. The query
 * names the actions to run (do=...) and their arguments, and the page writes one line per result
 * into a pre element. page() reads that element back from the dumped DOM, and each test compares
 * the lines with exact text or patterns. The server is started once, before any test, on a free
 * port that every page URL uses.
 */
package arc.mf.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 * Runs the client, compiled by GWT with its example page (target/www), in headless Chromium against
 * the server stand-in, which serves the page from the same origin.
 */
class RemoteServerTest {

    static int port;

    @BeforeAll
    static void startServer() throws Exception {
        // Binds port 0 to learn a free port number, then closes the socket so that the server can
        // bind that number.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        // Assets go to a new temporary directory, so each run starts with none stored.
        stub.server.Server.main(new String[] {"--port", String.valueOf(port), "--static", "target/www",
                "--assets", Files.createTempDirectory("assets").toString()});
    }

    /** The lines the example page writes for the actions of query, user alice of domain test. */
    static String page(String query) throws Exception {
        // A new profile for each page, so no cookie or session carries over from an earlier page.
        File profile = Files.createTempDirectory("chromium").toFile();
        // The virtual time budget lets the page's timers and requests run for up to 10 s of
        // virtual time before --dump-dom prints the final DOM on standard output.
        Process p = new ProcessBuilder("chromium", "--headless", "--no-sandbox", "--disable-gpu", "--disable-quic",
                "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
                "--user-data-dir=" + profile, "--virtual-time-budget=10000", "--dump-dom",
                "http://127.0.0.1:" + port + "/example/index.html?domain=test&user=alice&" + query)
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Reads the output to its end before waiting, so the browser cannot block on a full pipe.
        String dom = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(p.waitFor(60, TimeUnit.SECONDS));
        // DOTALL lets the log span lines; the log is HTML-escaped in the DOM, and &amp; is undone
        // last so that "&amp;lt;" becomes "&lt;" and not "<".
        Matcher m = Pattern.compile("<pre id=\"log\">(.*)</pre>", Pattern.DOTALL).matcher(dom);
        assertTrue(m.find(), dom);
        String log = m.group(1).replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"").replace("&amp;", "&");
        // Every finished run ends with "done"; a page cut off by the time budget fails here.
        assertTrue(log.endsWith("done\n"), log);
        return log;
    }

    static String arg(String s) {
        // Encodes XML arguments so they survive as query parameter values.
        return URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    @Test
    void logon() throws Exception {
        // A wrong password leaves no session and reaches the page as an authentication error.
        assertTrue(page("password=alice-pw&do=logon").matches(
                "logon: haveSession=true sessionId=[0-9a-f]+ user=alice domain=test\ndone\n"));
        assertEquals("logon error: ExAuthenticationFailure: Authentication failure: invalid domain, user or password\ndone\n",
                page("password=wrong&do=logon"));
    }

    @Test
    void requestWithoutSessionOrExpiredGoesToLogonHandler() throws Exception {
        String ns = "service=asset.namespace.store.name&args=" + arg("<namespace>a</namespace>");
        String run = "logon handler: asset.namespace.store.name\nexecute: <response><store>data</store></response>\n";
        // The expire action ends the session on the server, so the second execute goes through the
        // logon handler again, just as the first did.
        assertEquals(run + "expire: <response/>\n" + run + "done\n", page("password=alice-pw&do=execute,expire,execute&" + ns));
        // Anonymous: the server wants a session for this service, so the request goes to the handler.
        assertEquals("logon handler: asset.namespace.store.name\nanonymous: <response><store>data</store></response>\ndone\n",
                page("password=alice-pw&do=anonymous&" + ns));
    }

    @Test
    void inputFilesOutputsAndContentUrls() throws Exception {
        // The input "hello world" is 11 bytes, which is the size asset.get reports later.
        String created = page("password=alice-pw&do=execute&service=asset.create&args=" + arg("<name>a.txt</name>")
                + "&input=hello%20world");
        Matcher m = Pattern.compile("execute: <response><id version=\"1\">(\\d+)</id></response>").matcher(created);
        assertTrue(m.find(), created);
        String id = m.group(1);
        // Both content URLs of the new asset are fetched, inline and as an attachment, and each
        // must give the stored text.
        String got = page("password=alice-pw&do=logon,execute,content&service=asset.get&args=" + arg("<id>" + id + "</id>")
                + "&outputs=1&id=" + id + "&version=1");
        assertTrue(got.matches("(?s).*<name>a.txt</name>.*<size>11</size>.*</response> output=\\d+\n.*"), got);
        assertTrue(got.contains("content: [disposition=inline 200 hello world, disposition=attachment 200 hello world]"), got);
    }

    @Test
    void serverErrorReachesHandler() throws Exception {
        // An unknown service is reported by the server as a service error, and the page's error
        // handler logs it.
        assertTrue(page("password=alice-pw&do=logon,execute&service=no.such.service").contains(
                "execute error: ExServiceError arc.mf.client.ServerClient$ExServiceNotFound: There is no service 'no.such.service'\n"));
    }

    @Test
    void abortStatusLogoff() throws Exception {
        // Aborts a ping and then asks for its status; the result depends on timing, hence the
        // alternatives below.
        String log = page("password=alice-pw&do=logon,abort,status,logoff&service=server.ping");
        // The ping is over or still running when the abort reaches the server; its reply is dropped.
        assertTrue(log.matches("(?s).*\nabort: (COMPLETED|ABORTED)\n.*"), log);
        assertFalse(log.contains("aborted request"), log);
        assertTrue(log.matches("(?s).*\nstatus: \\d+ server.ping completed\nlogoff: haveSession=false\nlogoff: <response/>\ndone\n"), log);
        // A logoff whose session has expired is not run again after a new logon.
        log = page("password=alice-pw&do=logon,expire,logoff");
        assertTrue(log.endsWith("\nexpire: <response/>\nlogoff: haveSession=false\n"
                + "logoff error: ExServiceError arc.mf.server.Session$ExSessionInvalid: The session is not valid or has expired\ndone\n"), log);
    }
}
