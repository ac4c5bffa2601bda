package app.client;

/**
 * Lists the directories in a local directory.
 */
public class ListDirectories extends ListFilesAndDirectories {

    public ListDirectories(String pathName) {
        super(pathName, true, false);
    }
}
