package app.client;

/**
 * Checks that a local directory exists.
 */
public class DirectoryExistsCheck extends FileExistsCheck {

    public DirectoryExistsCheck(String pathName) {
        super(pathName, true);
    }
}
