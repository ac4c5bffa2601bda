/*
 * A task that deletes the record with the given id from the named XmlDB database; its name shows
 * the database and the id.
 */
package app.client;

import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class DeleteDbTask extends Task {

    private String dbName;
    private long recordId;
    
    public DeleteDbTask(String dbName, long recordId) {

        this.dbName = dbName;
        this.recordId = recordId;

    }
    
    @Override
    public String getName() {
        return "delete-db: " + this.dbName + ": id=" + this.recordId;
    }
    
    @Override
    protected String execute() throws XmlDB.ExNotFound, XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, IOException,
            ParserConfigurationException, SAXException {
        
        // A record that is not found surfaces as XmlDB.ExNotFound from execute; success returns
        // null.
        XmlDB.deleteRecord(this.dbName, this.recordId);
        
        return null;
    }
}
