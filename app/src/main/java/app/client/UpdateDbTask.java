/*
 * Passes an XmlElement to XmlDB.updateRecord for one record id in a named database, as a Task that
 * returns no result.
 */
package app.client;

import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class UpdateDbTask extends Task {

    private String dbName;
    private long recordId;
    private XmlElement element;
    
    public UpdateDbTask(String dbName, long recordId, XmlElement element) {

        this.dbName = dbName;
        this.recordId = recordId;
        this.element = element;

    }
    
    @Override
    public String getName() {
        // The name includes the element's toString, so a large element gives a long task name.
        return "update-db: " + this.dbName + ": id=" + this.recordId + ": " + this.element;
    }
    
    @Override
    protected String execute() throws XmlDB.ExNotFound, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException,
            ParserConfigurationException, SAXException {
        
        // XmlDB exceptions, including ExNotFound, are thrown out of execute uncaught.
        XmlDB.updateRecord(this.dbName, this.recordId, this.element);
        
        return null;
    }
}
