/*
 * Hands out connections bound to one fixed jar entry: whatever URL is opened, openConnection
 * returns a JarEntryUrlConnection for the entry given at construction.
 */
package app.client;

import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * URLStreamHandler that opens connections to a single entry of a JarFile.
 * 
 */
public class JarUrlStreamHandler extends URLStreamHandler {
    
    public JarUrlStreamHandler(JarFile jar, ZipEntry entry) {
        this.jarFile = jar;
        this.entry = entry;
    }

    protected URLConnection openConnection(URL url) {
        return new JarEntryUrlConnection(url, jarFile, entry);
    }

    private JarFile jarFile;
    private ZipEntry entry;
}
