package app.client;

import java.io.IOException;

/**
 * Writes XML into a string; document() closes what is still open and returns it.
 */
public class XmlStringWriter extends XmlWriter {
    private StringBuilder out = new StringBuilder();

    public XmlStringWriter() {
        super(null);
    }

    @Override
    protected void emit(String data) {
        out.append(data);
    }

    public String document() {
        endAll();
        return out.toString();
    }

    @Override
    public void reset() throws IOException {
        super.reset();
        out.setLength(0);
    }
}
