package app.client;

import java.io.IOException;
import java.util.Arrays;

/**
 * Runs an external application (the command and its arguments) with the applet's console as its
 * input and output, and waits for it: the result is its exit value.
 */
public class LaunchExternalApp extends Task {

    private String[] args;
    private long exitValue;

    public LaunchExternalApp(String[] args) {
        this.args = args;
        this.exitValue = -1;
    }

    public long waitForCompletion() {
        return this.exitValue;
    }

    @Override
    public String getName() {
        return "launch: " + Arrays.asList(this.args);
    }

    @Override
    protected String execute() throws IOException {
        Process p = new ProcessBuilder(this.args).inheritIO().start();
        try {
            this.exitValue = p.waitFor();
        } catch (InterruptedException e) {
            throw new IOException("Interrupted waiting for " + this.args[0]);
        }
        return null;
    }
}
