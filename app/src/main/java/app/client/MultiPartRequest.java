/*
 * The XML is encoded as UTF-8 so that its packet, first and with no MIME type, carries its exact
 * byte length as size. Each attachment then follows in list order with its own type, size and
 * stream. parts and partCount expose that sequence, and close calls finish on each packet in turn.
 */
package app.client;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * The packets of one request: the request XML, then one packet for each attachment.
 */
public class MultiPartRequest {

    private List parts = new ArrayList();

    public MultiPartRequest(String xml, List attachments) {
        byte[] data = xml.getBytes(StandardCharsets.UTF_8);
        this.parts.add(new Packet(null, data.length, new ByteArrayInputStream(data)));
        // A null attachment list yields a one-packet request.
        for (int i = 0; attachments != null && i < attachments.size(); i++) {
            Attachment attachment = (Attachment) attachments.get(i);
            this.parts.add(new Packet(attachment.getMimeType(), attachment.getSize(), attachment.getData()));
        }
    }

    public Iterator parts() {
        return this.parts.iterator();
    }

    public int partCount() {
        return this.parts.size();
    }

    public void close() throws IOException {
        for (int i = 0; i < this.parts.size(); i++) {
            ((Packet) this.parts.get(i)).finish();
        }
    }
}
