package app.client;

import java.io.IOException;

/**
 * Receives XML as elements, text and raw markup. nsAttrs are name and value pairs, flat.
 */
public interface XmlHandler {

    void write(XmlElement element, boolean refAscendant) throws IOException;

    void startElement(String tag, String[] nsAttrs) throws IOException;

    void writeElementWithText(String tag, String[] nsAttrs, String text) throws IOException;

    void writeText(String data) throws IOException;

    void writeText(String data, boolean escape) throws IOException;

    void writeRawOptional(String data) throws IOException;

    void endElement() throws IOException;

}
