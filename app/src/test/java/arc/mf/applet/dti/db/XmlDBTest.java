package arc.mf.applet.dti.db;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import app.client.XmlElement;
import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileReader;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class XmlDBTest {

    @Test
    void insertsRetrievesUpdatesSearchesAndDeletesRecords(@TempDir Path dir) throws Throwable {
        XmlDB.setDirectory(new File(dir.toFile(), "db"));
        XmlDoc doc = new XmlDoc();
        assertEquals(1, XmlDB.insertRecord("files", doc.parseString("<f><path>/a &amp; b</path></f>")));
        assertEquals(2, XmlDB.insertRecord("files", doc.parseString("<f><path>/c</path></f>")));

        assertEquals("<f><path>/a &amp; b</path></f>", XmlDB.getRecord("files", 1).toString());
        XmlDB.updateRecord("files", 1, doc.parseString("<f><path>/d</path></f>"));
        assertEquals(Arrays.asList(1L), XmlDB.queryIds("files", "f[path='/d']"));
        assertNull(XmlDB.queryIds("files", "f[path='/a & b']"));

        XmlDB.deleteRecord("files", 2);
        assertEquals(Arrays.asList(1L), XmlDB.queryIds("files", null));
        assertThrows(XmlDB.ExNotFound.class, () -> XmlDB.getRecord("files", 2));
        assertEquals(3, XmlDB.insertRecord("files", doc.parseString("<f/>")));
        try (FileReader saved = new FileReader(new File(dir.toFile(), "db/files.xml"))) {
            assertEquals("<files><id>4</id><records><f __id__=\"1\"><path>/d</path></f><f __id__=\"3\"/></records></files>",
                    doc.parse(saved).toString());
        }
    }
}
