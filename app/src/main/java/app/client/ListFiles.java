package app.client;

/**
 * Lists the files in a local directory.
 */
public class ListFiles extends ListFilesAndDirectories {

    public ListFiles(String pathName) {
        super(pathName, false, true);
    }
}
