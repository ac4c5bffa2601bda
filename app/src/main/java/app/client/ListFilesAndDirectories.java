package app.client;

import java.io.File;
import java.io.IOException;

/**
 * Lists the entries of a local directory, each as FileTreeWriter writes it, in a "files" element.
 */
public class ListFilesAndDirectories extends Task {

    private String pathName;
    private boolean directories;
    private boolean files;

    public ListFilesAndDirectories(String pathName) {
        this(pathName, true, true);
    }

    protected ListFilesAndDirectories(String pathName, boolean directories, boolean files) {
        this.pathName = pathName;
        this.directories = directories;
        this.files = files;
    }

    /**
     * Returns the listing, or null when the directory can't be listed.
     */
    public String list() {
        return getResult();
    }

    @Override
    public String getName() {
        return "list: " + this.pathName;
    }

    protected File[] entries() {
        return new File(this.pathName).listFiles();
    }

    @Override
    protected String execute() throws IOException {
        File[] entries = entries();
        if (entries == null) {
            return null;
        }
        XmlStringWriter w = new XmlStringWriter();
        w.push("files");
        for (int i = 0; i < entries.length; i++) {
            if (entries[i].isDirectory() ? this.directories : this.files) {
                FileTreeWriter.writeEntries(w, entries[i]);
            }
        }
        w.pop();
        return w.document();
    }
}
