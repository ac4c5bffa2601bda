package arc.message;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.time.Duration;

import org.junit.jupiter.api.Test;

class DimeRecordTest {

    /** One whole record (message begin and end) with an id and a media type, cut after cut bytes. */
    private static DataInputStream record(String id, String type, String data, int cut) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(0x0e);
        out.write(0x10);
        out.writeShort(0);
        out.writeShort(id.length());
        out.writeShort(type.length());
        out.writeInt(data.length());
        for (String part : new String[] { id, type, data }) {
            out.writeBytes(part);
            out.write(new byte[(4 - part.length() % 4) % 4]);
        }
        byte[] all = bytes.toByteArray();
        // Hands over at most one byte a read, as a network stream may.
        return new DataInputStream(new ByteArrayInputStream(all, 0, cut < 0 ? all.length : cut) {
            @Override
            public synchronized int read(byte[] b, int off, int len) {
                return super.read(b, off, Math.min(len, 1));
            }
        });
    }

    @Test
    void readsHeadersArrivingInPieces() throws Exception {
        DimeRecord r = new DimeRecord(record("ab", "text/xml", "abc", -1));
        assertEquals("text/xml", r.getName());
        assertEquals("abc", new String(r.readAllBytes()));
    }

    @Test
    void truncatedRecordsEndTheirSkips() {
        assertTimeoutPreemptively(Duration.ofSeconds(5), () -> {
            // The stream ends before the padding after "abc".
            DimeRecord padless = new DimeRecord(record("", "t", "abc", 19));
            assertEquals("abc", new String(padless.readAllBytes()));
            // The stream ends inside the payload.
            new DimeRecord(record("", "t", "abcdefgh", 18)).close();
        });
    }
}
