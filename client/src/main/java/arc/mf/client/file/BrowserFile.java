package arc.mf.client.file;

import com.google.gwt.core.client.JavaScriptObject;

/**
 * A file the browser holds (a script File or Blob object, such as one the user picked): it is sent
 * by form upload when there is no local agent. Browsers give no path, so the path is the name.
 */
public class BrowserFile implements LocalFile {

    private JavaScriptObject _file;

    public BrowserFile(JavaScriptObject file) {
        _file = file;
    }

    public JavaScriptObject file() {
        return _file;
    }

    public String path() {
        return name();
    }

    public native String name() /*-{
        return this.@arc.mf.client.file.BrowserFile::_file.name;
    }-*/;

    public boolean isDirectory() {
        return false;
    }

    public boolean isFile() {
        return true;
    }

    public String description() {
        return null;
    }

    public long length() {
        return (long) number("size");
    }

    public long lastModified() {
        return (long) number("lastModified");
    }

    public boolean canWrite() {
        return false;
    }

    public String iconURL(int size) {
        return null;
    }

    public void files(Filter f, long start, long end, FileHandler fh) {
        fh.process(0, 0, 0, null);
    }

    public boolean isBrowserObject() {
        return true;
    }

    public void consumed() {
    }

    private native double number(String name) /*-{
        return this.@arc.mf.client.file.BrowserFile::_file[name] || 0;
    }-*/;
}
