package arc.mf.client.dti.file;

import arc.mf.client.dti.DTI;
import arc.mf.client.file.FileHandler;
import arc.mf.client.xml.XmlElement;

/**
 * A local directory as the local agent or the applet lists it:
 * <directory><name/><description/>?<path/><mtime/><can-write/></directory>. Its entries are
 * listed through the local agent.
 */
public class DTIDirectory extends DTIFile {

    public DTIDirectory(XmlElement de) {
        super(de);
    }

    public boolean isDirectory() {
        return true;
    }

    public boolean isFile() {
        return false;
    }

    public String iconURL(int size) {
        return DTI.fileSystem().iconURL(path(), size);
    }

    public void files(Filter f, long start, long end, FileHandler fh) {
        DTI.fileSystem().files(f, path(), start, end, fh);
    }
}
