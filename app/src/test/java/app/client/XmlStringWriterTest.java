package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.xml.XmlDoc;

import java.util.Date;

import org.junit.jupiter.api.Test;

class XmlStringWriterTest {

    @Test
    void writesWhatParsesBackToTheSameTree() throws Exception {
        XmlStringWriter w = new XmlStringWriter();
        w.push("result", new String[] { "q", "say \"<hi>\"", "skip", null });
        w.add("ticket", 42L);
        w.add("can-write", true);
        w.add("text", "a < b & c");
        w.add("empty", (Object) null);
        w.add("when", new Date(0L));
        w.add("namespace", new String[] { "create", "true" }, "/a/b");
        w.add("lines", new String[] { "v", "a\tb\r\nc" }, "x");
        w.addXml("<raw n=\"1\"/>");
        w.add(new XmlDoc().parseString("<meta><x:doc xmlns:x=\"urn:d\"><x:v>1</x:v></x:doc></meta>").getChild(0));
        w.push("open");
        String xml = w.document();
        assertTrue(xml.startsWith("<result q=\"say &quot;&lt;hi&gt;&quot;\"><ticket>42</ticket><can-write>true</can-write>"
                + "<text>a &lt; b &amp; c</text><empty/>"), xml);
        assertTrue(xml.endsWith("<raw n=\"1\"/><x:doc xmlns:x=\"urn:d\"><x:v>1</x:v></x:doc><open></open></result>"), xml);

        XmlElement back = new XmlDoc().parseString(xml);
        assertEquals("say \"<hi>\"", back.selectText("@q"));
        assertEquals("a < b & c", back.selectText("text"));
        assertEquals("true", back.selectText("namespace/@create"));
        assertEquals("a\tb\r\nc", back.selectText("lines/@v"));
        assertEquals("1", back.selectText("x:doc/x:v"));
        assertEquals(back, new XmlDoc().parseString(back.toString()));
    }

    @Test
    void declaresAPrefixThatNoOpenElementDeclares() throws Exception {
        XmlElement e = new XmlElement("x:doc", "v");
        assertEquals("<x:doc xmlns:x=\"urn:x\">v</x:doc>", e.toString());
        assertEquals("v", new XmlDoc().parseString(e.toString()).getValue());
    }
}
