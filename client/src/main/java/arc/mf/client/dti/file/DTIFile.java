/*
 * Presents one entry of a listing's XML element as a LocalFile, reading each property from the
 * element on every call rather than copying it when constructed. Size, mtime and can-write are
 * read with 0, 0 and false passed as their defaults, and a file always answers as a file with no
 * entries of its own.
 */
package arc.mf.client.dti.file;

import arc.mf.client.RemoteServer;
import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlElement;

/**
 * A local file as the local agent or the applet lists it:
 * <file><name/><path/><size/><mtime/><can-write/></file>.
 */
public class DTIFile implements LocalFile {

    protected XmlElement _fe;

    public DTIFile(XmlElement fe) {
        _fe = fe;
    }

    public String path() {
        return _fe.value("path");
    }

    public String name() {
        return _fe.value("name");
    }

    public boolean isDirectory() {
        return false;
    }

    public boolean isFile() {
        return true;
    }

    public String description() {
        return _fe.value("description");
    }

    public long length() {
        return _fe.longValue("size", 0);
    }

    public long lastModified() {
        return _fe.longValue("mtime", 0);
    }

    public boolean canWrite() {
        return _fe.booleanValue("can-write", false);
    }

    /**
     * The server's icon for the file's extension.
     */
    public String iconURL(int size) {
        return RemoteServer.iconUrlForFile(name(), size);
    }

    /**
     * A file has no entries.
     */
    public void files(Filter f, long start, long end, FileHandler fh) {
        // Answers at once with an empty listing: zero start, end and total, and a null list, which
        // FileHandler treats as having no entries.
        fh.process(0, 0, 0, null);
    }

    public boolean isBrowserObject() {
        return false;
    }

    public void consumed() {
    }
}
