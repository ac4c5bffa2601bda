/*
 * Builds each element as formatted XML in the inherited string buffer, then writes that text to
 * the file.
 */
package app.client;

import java.io.FileWriter;
import java.io.IOException;

/**
 * Writes elements, whole, to a file.
 */
public class XmlElementWriter extends XmlStringWriter {
    private FileWriter output;

    public XmlElementWriter(FileWriter output) {
        this.output = output;
    }

    public void write(XmlElement element) throws IOException {
        write(element, true);
        // document() first closes any elements still open.
        output.write(document());
    }
}
