/*
 * Runs an XPath query against a named XmlDB database as a Task and keeps the collection that
 * XmlDB.queryIds returns.
 */
package app.client;

import arc.mf.applet.dti.db.XmlDB;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.io.IOException;
import java.util.Collection;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class SearchDbTask extends Task {

    private String dbName;
    private String xpath;
    
    private Collection results;
    
    public SearchDbTask(String dbName, String xpath) {
        this.dbName = dbName;
        this.xpath = xpath;

        this.results = null;
    }
    
    /**
     * Returns the stored collection without blocking; it stays null until execute has finished.
     */
    public Collection waitForCompletion() {
        return this.results;
    }

    @Override
    public String getName() {
        return "search-db: " + this.dbName + ": xpath=" + this.xpath;
    }
    
    @Override
    protected String execute() throws XmlDoc.ExInvalidPathSyntax, XmlDoc.ExParseError, ExSyntaxError, IOException,
            ParserConfigurationException, SAXException {
        
        // Query syntax and parse errors are not caught here; they are thrown out of execute.
        this.results = XmlDB.queryIds(this.dbName, this.xpath);
        
        return null;
    }
}
