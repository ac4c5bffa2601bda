package app.client;

import java.io.File;

/**
 * Lists the roots of the local file systems, each named by its path.
 */
public class ListRootDirectories extends ListFilesAndDirectories {

    public ListRootDirectories() {
        super(null, true, false);
    }

    @Override
    public String getName() {
        return "list-roots";
    }

    @Override
    protected File[] entries() {
        return File.listRoots();
    }
}
