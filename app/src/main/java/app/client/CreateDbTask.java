/*
 * A task that inserts one XML element as a new record in the named XmlDB database. It keeps the
 * record id that the insert returns.
 */
package app.client;

import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class CreateDbTask extends Task {

    private String dbName;
    private XmlElement element;
    
    private long recordId;
    
    public CreateDbTask(String dbName, XmlElement element) {
        this.dbName = dbName;
        this.element = element;

        // Stays -1 until execute has stored the id of the inserted record.
        this.recordId = -1;
    }
    
    /**
     * Reads the field as it stands: -1 until execute has stored an id, and still -1 if the insert
     * threw.
     */
    public long waitForCompletion() {
        return this.recordId;
    }

    @Override
    public String getName() {
        return "create-db: " + this.dbName + ": " + this.element;
    }
    
    @Override
    protected String execute() throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException,
            ParserConfigurationException, SAXException {
        
        this.recordId = XmlDB.insertRecord(this.dbName, this.element);
        
        return null;
    }
}
