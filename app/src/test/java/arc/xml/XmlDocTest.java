package arc.xml;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import app.client.XmlElement;

import org.junit.jupiter.api.Test;

class XmlDocTest {

    @Test
    void parsesTextAttributesAndChildrenIntoATree() throws Exception {
        XmlElement root = new XmlDoc().parseString(
                "<args xmlns:x=\"urn:x\">\n  <document>db</document>\n  <x:item n=\"1\">a &amp; &amp; b</x:item>\n</args>");
        assertEquals("args", root.getName());
        assertNull(root.getValue());
        assertEquals(2, root.getChildren().size());
        XmlElement item = root.getChild(1);
        assertEquals("x:item", item.getQualifiedName());
        assertEquals("1", item.getAttribute("n").getValue());
        assertEquals("a & & b", item.getValue());
    }

    @Test
    void malformedXmlIsAParseErrorAndTheParserStaysUsable() throws Exception {
        XmlDoc doc = new XmlDoc();
        XmlDoc.ExParseError e = assertThrows(XmlDoc.ExParseError.class, () -> doc.parseString("<a><b></a>"));
        assertTrue(e.getMessage().contains("line 1"), e.getMessage());
        assertNull(doc.getRoot());
        assertEquals("<b>ok</b>", doc.parseString("<b>ok</b>").toString());
    }
}
