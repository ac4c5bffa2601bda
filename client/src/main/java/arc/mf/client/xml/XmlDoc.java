package arc.mf.client.xml;

import com.google.gwt.xml.client.XMLParser;

public class XmlDoc {

    /**
     * Parses an XML document and returns its root element. Throws DOMParseException when the text
     * is not well-formed.
     */
    public static XmlElement parse(String xml) {
        return new XmlElement(XMLParser.parse(xml).getDocumentElement());
    }
}
