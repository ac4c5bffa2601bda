package app.client;

import java.io.File;

/**
 * Checks that a local file or directory may be deleted: it lies inside the application's work area.
 */
public class CanDeleteCheck extends Task {

    private String pathName;
    private boolean canDelete;

    public CanDeleteCheck(String pathName) {
        this.pathName = pathName;
        this.canDelete = false;
    }

    public boolean waitForCompletion() {
        return this.canDelete;
    }

    @Override
    public String getName() {
        return "can-delete: " + this.pathName;
    }

    @Override
    protected String execute() {
        this.canDelete = AppDirectory.isUnderBaseDir(new File(this.pathName));
        return null;
    }
}
