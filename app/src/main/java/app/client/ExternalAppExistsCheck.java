package app.client;

import java.io.File;

/**
 * Checks that an external application exists: the command's file, or, for a bare name, a file of
 * that name in a folder of the PATH.
 */
public class ExternalAppExistsCheck extends Task {

    private String command;
    private boolean exists;

    public ExternalAppExistsCheck(String command) {
        this.command = command;
        this.exists = false;
    }

    public boolean waitForCompletion() {
        return this.exists;
    }

    @Override
    public String getName() {
        return "external-app-exists: " + this.command;
    }

    @Override
    protected String execute() {
        File app = new File(this.command);
        if (this.command.indexOf(File.separatorChar) != -1) {
            this.exists = app.isFile() && app.canExecute();
            return null;
        }
        String path = System.getenv("PATH");
        String[] dirs = path == null ? new String[0] : path.split(File.pathSeparator);
        for (int i = 0; i < dirs.length && !this.exists; i++) {
            app = new File(dirs[i], this.command);
            this.exists = app.isFile() && app.canExecute();
        }
        return null;
    }
}
