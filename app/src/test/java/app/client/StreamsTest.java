/*
 * Tests the client's stream classes: progress streams report to a TraversalListener,
 * StreamCopier.copyToFile refuses a source shorter than the size asked, bounded streams stop at
 * their limits, and OutputPump ends when its reader fails. The listener is a dynamic proxy that
 * only records method names, so the progress tests check which callbacks come and in what order,
 * not their arguments.
 */
package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StreamsTest {

    /** A listener that records the names of the calls it gets. */
    private static TraversalListener recorder(List<String> calls) {
        return (TraversalListener) Proxy.newProxyInstance(StreamsTest.class.getClassLoader(),
                new Class<?>[] { TraversalListener.class }, (p, m, a) -> {
                    calls.add(m.getName());
                    // Boolean methods answer false, so an isCancelled check lets the transfer go
                    // on; every other method gets null, which suits void ones.
                    return m.getReturnType() == boolean.class ? false : null;
                });
    }

    @Test
    void progressStreamsReportEachTransfersEnd() throws Exception {
        List<String> calls = new ArrayList<>();
        TraversalListener l = recorder(calls);
        ProgressInputStream in = new ProgressInputStream(l, new SeekableByteStream("abc".getBytes()), true);
        assertEquals("abc", new String(in.readAllBytes()));
        // Reading all three bytes gives one onEntry, checkLimit, onDepth sequence followed by a
        // single isCancelled check.
        assertEquals(List.of("onEntry", "checkLimit", "onDepth", "isCancelled"), calls);

        calls.clear();
        // The last argument of 2 is the transfer's total, so writing "ab" covers it exactly.
        ProgressOutputStream out = new ProgressOutputStream(l, new ByteArrayOutputStream(), 2, true);
        out.write("ab".getBytes(), 0, 2);
        // A transfer that ends short of its total completes when finished.
        out.reset(l, 3, true);
        out.write("c".getBytes(), 0, 1);
        out.finish();
        // Two transfers give two onEntry, checkLimit, onDepth sequences: one for "ab" against a
        // total of 2, and one for "c" against a total of 3, completed by finish(). Unlike the
        // input stream, no isCancelled call is expected.
        assertEquals(List.of("onEntry", "checkLimit", "onDepth", "onEntry", "checkLimit", "onDepth"), calls);
    }

    @Test
    void copyToFileFailsOnAShortSource(@TempDir File dir) {
        File target = new File(dir, "t");
        assertThrows(IOException.class,
                () -> StreamCopier.copyToFile(new SeekableByteStream("abc".getBytes()), target, 5));
        // The failed copy must leave no partial file at the target.
        assertFalse(target.exists());
    }

    @Test
    void streamsKeepToTheirBounds() throws Exception {
        // Offset 2 and length 3 of "abcdef" select "cde".
        assertEquals("cde", new String(new SeekableByteStream("abcdef".getBytes(), 2, 3).readAllBytes()));

        // Holding "ab", the buffer skips only "b" in one call.
        BufferedInputStream base = new BufferedInputStream(new ByteArrayInputStream("abcdef".getBytes()), 2);
        LimitedInputStream limited = new LimitedInputStream(base, 4);
        assertEquals('a', limited.read());
        // Three bytes of the limit of 4 remain, but one skip on the buffered stream passes only
        // the buffered "b". skipToEnd must therefore keep skipping until "c" and "d" are gone too,
        // leaving "e" as the base's next byte.
        limited.skipToEnd();
        assertEquals('e', base.read());
    }

    @Test
    void outputPumpFinishesWhenItsReaderFails() {
        OutputPump pump = new OutputPump(new BufferedReader(new Reader() {
            public int read(char[] b, int off, int len) throws IOException {
                throw new IOException("closed");
            }
            public void close() {
            }
        }), new PrintStreamLogger(System.out));
        // run() and awaitFinished() share the test thread, so awaitFinished returns only if a
        // failed read still marks the pump finished; otherwise the five-second limit fails the
        // test.
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            pump.run();
            pump.awaitFinished();
        });
    }
}
