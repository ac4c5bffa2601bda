package app.client;

import arc.dtype.DataTypeFactory;

import java.io.IOException;

/**
 * Builds XML element by element: push opens an element, add writes a whole one, pop closes the
 * innermost open one. Values are written as DataTypeFactory formats them, and a null value gives
 * an empty element.
 */
public abstract class BaseWriter implements XmlHandler {

    public void push(String name) throws IOException {
        startElement(name, null);
    }

    public void push(String name, String[] attrs) throws IOException {
        startElement(name, attrs);
    }

    public void pop() throws IOException {
        endElement();
    }

    public void add(String name, Object value) throws IOException {
        add(name, null, value);
    }

    public void add(String name, String[] attrs, Object value) throws IOException {
        writeElementWithText(name, attrs, DataTypeFactory.format(value));
    }

    public void add(XmlElement element) throws IOException {
        write(element, true);
    }

    /**
     * Inserts text that already is XML, unescaped. Null adds nothing.
     */
    public void addXml(String xml) throws IOException {
        writeRawOptional(xml);
    }

    public void reset() throws IOException {
    }

    /**
     * The namespace declared for an element prefix that no open element declares: the prefix as
     * a URN.
     */
    protected String uriOf(String prefix) {
        return "urn:" + prefix;
    }
}
