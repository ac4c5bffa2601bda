/*
 * Serves one jar entry as a URLConnection. A fresh stream is opened from the JarFile on each
 * getInputStream() call, connect() does nothing, and the content length is the entry's recorded
 * size.
 */
package app.client;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.jar.JarFile;
import java.util.zip.ZipEntry;

/**
 * URLConnection that wraps an entry of a JarFile.
 * 
 */
public class JarEntryUrlConnection extends URLConnection {

    public JarEntryUrlConnection(URL url, JarFile jar, ZipEntry entry) {
        super(url);
        this.jarFile = jar;
        this.entry = entry;
        this.stream = null;
    }

    public int getContentLength() {
        // ZipEntry reports -1 when the size is unknown, and that value passes through.
        return (int) entry.getSize(); 
    }
    
    public void connect() {

    }

    public InputStream getInputStream() throws IOException {
        return jarFile.getInputStream(entry);
    }

    private JarFile jarFile;
    private ZipEntry entry;
    private InputStream stream;
}
