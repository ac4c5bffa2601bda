package arc.xml;

import static org.junit.jupiter.api.Assertions.assertThrows;

import app.client.ElementDecl;
import app.client.NamespaceContext;
import arc.dtype.XmlDocType;

import java.text.ParseException;

import org.junit.jupiter.api.Test;

class XmlDocDefinitionTest {

    private static XmlDocDefinition definition() {
        XmlDocDefinition def = new XmlDocDefinition("asset");
        def.addChild(new ElementDecl("name", XmlDocType.DEFAULT, "asset name", 1, 1));
        def.addChild(new ElementDecl("tag", XmlDocType.DEFAULT, "tags", 0, -1));
        NamespaceContext meta = def.addChild(new ElementDecl("meta", XmlDocType.DEFAULT, "metadata", 0, 1));
        meta.addNode(new ElementDecl("size", XmlDocType.LONG, "size in bytes", 1, 1));
        meta.addNode(new ElementDecl("ctime", XmlDocType.DATE, "creation time", 0, 1));
        return def;
    }

    private static void validate(String xml) throws Exception {
        definition().validate(new XmlDoc().parseString(xml));
    }

    @Test
    void acceptsTreeThatMatches() throws Exception {
        validate("<asset><name>a</name><tag>x</tag><tag>y</tag>"
                + "<meta><size> 12 </size></meta></asset>");
    }

    @Test
    void reportsWhatIsWrong() {
        for (String bad : new String[] { "<doc><name>a</name></doc>", "<asset/>",
                "<asset><name>a</name><name>b</name></asset>",
                "<asset><name>a</name><other/></asset>" }) {
            assertThrows(XmlDocDefinition.ExInvalidXpath.class, () -> validate(bad), bad);
        }
        assertThrows(ParseException.class, () -> validate("<asset><name>a</name><meta><size>big</size></meta></asset>"));
        assertThrows(ParseException.class, () -> validate("<asset><name>a</name><meta><size>1</size><ctime>May</ctime></meta></asset>"));
    }
}
