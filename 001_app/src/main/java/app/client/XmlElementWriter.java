package app.client;

import java.io.IOException;

/**
 * Writes elements, whole, to a file.
 */
public class XmlElementWriter extends XmlWriter2 {
    private FileOutput output;

    public XmlElementWriter(FileOutput output) {
        this.output = output;
    }

    public void write(XmlElement element) throws IOException {
        write(element, true);
        output.write(document());
    }
}
