/*
 * Loads an XML configuration file on first request and caches its root element, substituting an
 * empty properties element when the file is unreadable, empty or fails to parse.
 */
package app.client;

import arc.xml.XmlDoc;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class ConfigFile {

    private final File file;
    private XmlElement config;
    
    public ConfigFile(File file) {
        this.file = file;
    }

    public XmlElement getConfig() {
        // The fallback element is cached too, so this instance never picks up a file that is
        // created later.
        if (this.config == null) 
              this.config = loadFile(file); 
        return this.config;
    }

    private XmlElement loadFile(File f) {
        try {
            if (f.canRead() && f.length() > 0) {
                return parseFile(f);
            }
        } catch (Throwable e) {
            // Read and parse errors are reported on stderr, not thrown.
            System.err.println(String.format("Failed to read configuration from file %s: %s", f, e));
        }
        return new XmlElement("properties");
    }

    private XmlElement parseFile(final File file) throws XmlDoc.ExParseError, IOException, ParserConfigurationException, SAXException {
        FileInputStream fin = new FileInputStream(file);
        try {
            XmlDoc d = new XmlDoc();
            // The reader decodes the file with the platform default charset.
            d.parse(new InputStreamReader(fin));
            return d.getRoot();
        } finally {
            fin.close();
        }
    }
}
