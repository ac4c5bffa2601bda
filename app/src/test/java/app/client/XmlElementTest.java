package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.util.Vector;

import org.junit.jupiter.api.Test;

class XmlElementTest {

    private static XmlElement doc() throws Exception {
        return new XmlDoc().parseString("<db><id>3</id><ratio> 0.5 </ratio><on>TRUE</on>"
                + "<records><r __id__=\"1\"><name>a</name><size>10</size></r>"
                + "<r __id__=\"2\" kind=\"x\"><name>b</name><size>20</size></r></records></db>");
    }

    @Test
    void selectsByPathWithTypedReads() throws Exception {
        XmlElement db = doc();
        assertEquals("b", db.selectText("records/r[@__id__='2']/name"));
        assertEquals("x", db.selectText("/records/r[2]/@kind"));
        assertEquals(2, db.selectLong("records/r[name='b' and not(size=10)]/@__id__"));
        assertEquals(2, db.selectNodes("records/r[size=+10 or @kind!='y']/name").size());
        assertEquals(2, db.selectNodes("records/r[size=10 and name='a' or size=20]").size());
        assertEquals(3, db.selectLong("id"));
        assertEquals(3, db.selectIntOrDefault("id", 7));
        assertEquals(7, db.selectLongOrDefault("none", 7));
        assertEquals(0.5, db.selectDouble("ratio"));
        assertTrue(db.selectBoolean("on"));
        assertFalse(db.selectBooleanOrDefault("off", false));
        Vector rs = db.selectElements("records/r");
        assertEquals("a", ((XmlElement) rs.get(0)).selectText("name"));
        assertNull(db.selectElements("records/r/@kind"));
        assertNull(db.selectText("records/r[3]"));
        assertEquals("b", db.findElement("records/r[@__id__='2']/name").getValue());
    }

    @Test
    void badPathsAndValuesAreReported() throws Exception {
        XmlElement db = doc();
        ExSyntaxError e = assertThrows(ExSyntaxError.class, () -> db.selectText("records/r[@__id__="));
        assertTrue(e.getMessage().contains("Found EOF"), e.getMessage());
        assertThrows(ExSyntaxError.class, () -> db.selectText("records/@x/name"));
        assertThrows(ExSyntaxError.class, () -> db.selectText("records/r#"));
        assertThrows(XmlDoc.ExInvalidPathSyntax.class, () -> db.findElement("records/r[@__id__=2]"));
        assertThrows(XmlDoc.ExInvalidPathSyntax.class, () -> db.findElement("records/r[1"));
        Exception notLong = assertThrows(Exception.class, () -> db.selectLong("records/r/name"));
        assertEquals("XPath records/r/name (value=a) is not a long integer.", notLong.getMessage());
        assertThrows(Exception.class, () -> db.selectBoolean("none"));
    }

    @Test
    void equalityComparesValuesAndChildNames() throws Exception {
        XmlDoc d = new XmlDoc();
        assertTrue(d.parseString("<a k=\"1\"><b>x</b></a>").equals(d.parseString("<a k=\"1\"><b>x</b></a>")));
        assertFalse(d.parseString("<a>x</a>").equals(d.parseString("<a>y</a>")));
        assertFalse(d.parseString("<a><b>x</b></a>").equals(d.parseString("<a><c>x</c></a>")));
    }

    @Test
    void unescapesLiteralsUpToTheEscapesEnd() {
        assertEquals("ABC", StringEscapes.unescape("\\u0041BC", '\''));
        assertEquals("AB", StringEscapes.unescape("\\101B", '\''));
        assertEquals("\nx", StringEscapes.unescape("\\12x", '\''));
        assertEquals("x'", StringEscapes.unescape("x\\'", '\''));
    }
}
