/*
 * Records whether a path names an existing regular file, or, with directory set, an existing
 * directory: execute runs the check into exists, and waitForCompletion reports false until execute
 * has run.
 */
package app.client;

import java.io.File;

/**
 * Checks that a local file (not a directory) exists.
 */
public class FileExistsCheck extends Task {

    private String pathName;
    private boolean directory;
    private boolean exists;

    public FileExistsCheck(String pathName) {
        this(pathName, false);
    }

    protected FileExistsCheck(String pathName, boolean directory) {
        this.pathName = pathName;
        this.directory = directory;
        this.exists = false;
    }

    public boolean waitForCompletion() {
        return this.exists;
    }

    @Override
    public String getName() {
        return "exists: " + this.pathName;
    }

    @Override
    protected String execute() {
        File f = new File(this.pathName);
        // A path that exists but is of the other kind counts as missing.
        this.exists = this.directory ? f.isDirectory() : f.isFile();
        return null;
    }
}
