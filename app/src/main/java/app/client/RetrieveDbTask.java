/*
 * Fetches one record by id from a named XmlDB database as a Task and keeps it as an XmlElement.
 */
package app.client;

import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class RetrieveDbTask extends Task {

    private String dbName;
    private long recordId;
    
    private XmlElement result;
    
    public RetrieveDbTask(String dbName, long recordId) {
        this.dbName = dbName;
        this.recordId = recordId;

        this.result = null;
    }
    
    /**
     * Returns the stored record without blocking; it stays null until execute has finished.
     */
    public XmlElement waitForCompletion() {
        return this.result;
    }

    @Override
    public String getName() {
        return "retrieve-db: " + this.dbName + ": id=" + this.recordId;
    }
    
    @Override
    protected String execute() throws XmlDB.ExNotFound, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException,
            ParserConfigurationException, SAXException {
        
        // Lookup and parse exceptions, including ExNotFound, are declared rather than caught, so
        // they leave execute.
        this.result = XmlDB.getRecord(this.dbName, this.recordId);
        
        return null;
    }
}
