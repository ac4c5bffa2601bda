/*
 * Stores XML records per named collection, each in its own file named after the collection with an
 * .xml suffix under one directory, which setDirectory must set before any read or write. A
 * collection document holds an id element with the next free record id and a records element whose
 * children each carry an __id__ attribute. queryIds and getRecord read through a shared in-memory
 * cache. insertRecord, updateRecord and deleteRecord reparse the file, change it, write it back
 * and then replace the cache entry with the written document. All public record methods are
 * synchronized on the class, so the cache and the files are changed by one call at a time.
 */
package arc.mf.applet.dti.db;

import app.client.NamedValue;
import app.client.XmlElement;
import app.client.XmlElementWriter;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class XmlDB {
    /**
     * Null until setDirectory succeeds; new File(null, name) would then resolve each collection
     * file against the working directory.
     */
    private static File directory = null;
    /**
     * Maps a collection name to its parsed root element; entries are filled lazily by loadDocument
     * and overwritten after every successful write, and no shown code removes them.
     */
    private static Map cache = new HashMap();

    /**
     * Opens an existing directory or creates a missing one; in both cases a failure is rethrown
     * unchecked through sneakyThrow.
     */
    public static void setDirectory(File dir) {
        if (dir.exists()) {
            XmlDB.openDirectory(dir);
        } else {
            XmlDB.createDirectory(dir);
        }
    }

    private static void createDirectory(File dir) {
        try {
            // The loop runs at most once and only serves as a block to break from: it stops if the
            // directory already exists or mkdirs succeeds, and otherwise throws.
            for (;;) {
                if (dir.exists()) break;
                System.out.println("DTI: Creating local database at: " + dir);
                if (dir.mkdirs()) break;
                throw new Exception("Cannot create database directory: " + dir.getAbsolutePath());
            }
            XmlDB.directory = dir;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    private static void openDirectory(File dir) {
        try {
            System.out.println("DTI: Opening local database at: " + dir);
            // Breaks when the directory exists and otherwise throws, so the directory field is set
            // only for a path that exists at this moment.
            for (;;) {
                if (dir.exists()) break;
                throw new Exception("Cannot open database: " + dir.getAbsolutePath());
            }
            XmlDB.directory = dir;
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Returns the cached root, reading and caching it on first use; a collection with no file
     * yields an empty element named after the collection, and that element is cached too.
     */
    private static XmlElement loadDocument(String collection) throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        XmlElement xe = (XmlElement)XmlDB.cache.get(collection);
        if (xe == null) {
            xe = XmlDB.readDocument(collection);
            XmlDB.cache.put(collection, xe);
        }
        return xe;
    }

    /**
     * Returns the __id__ of all record children when expression is null, or of those the
     * expression selects otherwise; with no records element the result is null rather than an
     * empty list.
     */
    public static synchronized Collection queryIds(String collection, String expression) throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, ExSyntaxError, IOException, ParserConfigurationException, SAXException {
        XmlElement db = XmlDB.loadDocument(collection);
        if (db == null) {
            return null;
        }
        Collection ids = null;
        XmlElement records = db.findElement("records");
        Collection children = records == null ? null : (expression == null ? records.getChildren() : records.selectElements(expression));
        if (children != null) {
            ids = new Vector(children.size());
            Iterator it = children.iterator();
            do {
                if (!it.hasNext()) break;
                XmlElement xe = (XmlElement)it.next();
                // The id is read from the record's own __id__ attribute.
                ids.add(xe.selectLong("@__id__"));
            } while (true);
        }
        return ids;
    }

    /**
     * Searches the cached document and returns a copy with __id__ removed from the copy rather
     * than from the cached element; no match throws ExNotFound, while a missing records element
     * returns null.
     */
    public static synchronized XmlElement getRecord(String collection, long id) throws XmlDB.ExNotFound, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        XmlElement db = XmlDB.loadDocument(collection);
        XmlElement records = db.findElement("records");
        if (records == null) {
            return null;
        }
        System.out.println("Retreiving: " + collection + " id=" + id);
        Collection children = records.getChildren();
        if (children == null) {
            return null;
        }
        Iterator it = children.iterator();
        while (it.hasNext()) {
            XmlElement record = (XmlElement)it.next();
            if (record.selectLong("@__id__") != id) continue;
            record = record.copy();
            NamedValue idAttribute = record.getAttribute("__id__");
            record.removeAttribute(idAttribute);
            return record;
        }
        throw new XmlDB.ExNotFound(collection, id);
    }

    public static synchronized long insertRecord(String collection, XmlElement record) throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        XmlElement records;
        XmlElement id;
        long next;
        XmlElement doc = XmlDB.readDocument(collection);
        XmlElement existingId = doc.findElement("id");
        // A document without an id element, such as a new one for a collection with no file, gets
        // id and records elements, and numbering starts at 1.
        if (existingId == null) {
            next = 1L;
            id = new XmlElement("id");
            records = new XmlElement("records");
            doc.addChild(id);
            doc.addChild(records);
        } else {
            next = existingId.getLongValue();
            records = doc.findElement("records");
            id = existingId;
        }
        // Stores the following id before the record is added: on the first insert next is 1, the
        // id element becomes 2 and the record gets __id__="1".
        id.setValue(new Long(next + 1L));
        // The caller's element itself gets the attribute and becomes part of the saved and cached
        // document.
        record.addAttribute(new NamedValue("__id__", String.valueOf(next)));
        records.addChild(record);
        XmlDB.saveDocument(collection, doc);
        XmlDB.cache.put(collection, doc);
        return next;
    }

    public static synchronized void updateRecord(String collection, long id, XmlElement record) throws XmlDB.ExNotFound, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        XmlElement doc = XmlDB.readDocument(collection);
        XmlElement records = doc.findElement("records");
        if (records == null) {
            throw new XmlDB.ExNotFound(collection, id);
        }
        Collection children = records.getChildren();
        if (children == null) {
            throw new XmlDB.ExNotFound(collection, id);
        }
        boolean found = false;
        Iterator it = children.iterator();
        while (it.hasNext()) {
            XmlElement stored = (XmlElement)it.next();
            long storedId = stored.selectLong("@__id__");
            if (storedId != id) continue;
            // Clears the stored element and restores its original __id__, so the id survives while
            // the content is replaced through addChildren with the given record.
            stored.clear();
            stored.addAttribute(new NamedValue("__id__", String.valueOf(storedId)));
            stored.addChildren(record);
            found = true;
            break;
        }
        if (!found) {
            throw new XmlDB.ExNotFound(collection, id);
        }
        XmlDB.saveDocument(collection, doc);
        XmlDB.cache.put(collection, doc);
    }

    public static synchronized void deleteRecord(String collection, long id) throws XmlDB.ExNotFound, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        XmlElement doc = XmlDB.readDocument(collection);
        XmlElement records = doc.findElement("records");
        if (records == null) {
            throw new XmlDB.ExNotFound(collection, id);
        }
        Collection children = records.getChildren();
        if (children == null) {
            throw new XmlDB.ExNotFound(collection, id);
        }
        boolean found = false;
        Iterator it = children.iterator();
        while (it.hasNext()) {
            XmlElement record = (XmlElement)it.next();
            if (record.selectLong("@__id__") != id) continue;
            // Breaks right after the removal, so the loop never continues over the changed
            // children.
            records.removeChild(record);
            found = true;
            break;
        }
        if (!found) {
            throw new XmlDB.ExNotFound(collection, id);
        }
        XmlDB.saveDocument(collection, doc);
        XmlDB.cache.put(collection, doc);
    }

    private static XmlElement readDocument(String collection) throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        // The collection name becomes the file name, and it is also the root element name when no
        // file exists yet.
        File f = new File(directory, collection + ".xml");
        if (!f.exists()) {
            return new XmlElement(collection);
        }
        FileReader fr = new FileReader(f);
        try {
            return new XmlDoc().parse(fr);
        }
        finally {
            fr.close();
        }
    }

    /**
     * FileWriter replaces the whole file content; the writer is closed in finally even if writing
     * fails.
     */
    private static void saveDocument(String collection, XmlElement doc) throws IOException {
        File f = new File(directory, collection + ".xml");
        FileWriter fw = new FileWriter(f);
        try {
            XmlElementWriter xw = new XmlElementWriter(fw);
            xw.write(doc);
        }
        finally {
            fw.close();
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static class ExNotFound extends Throwable {
        public ExNotFound(String collection, long id) {
            super("DTI-DB: Record not found: document=" + collection + ", id=" + id);
        }
    }
}
