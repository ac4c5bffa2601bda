package app.client;

import java.io.File;
import java.io.IOException;

/**
 * A job that counts the files under a local file or directory (only the readable ones, if asked);
 * terminated, it stops counting.
 */
public class CountFilesTask extends JobTask {

    private File root;
    private boolean readableOnly;
    private volatile long count;

    public CountFilesTask(File root, boolean readableOnly) {
        this.root = root;
        this.readableOnly = readableOnly;
        this.count = 0;
    }

    @Override
    public String getName() {
        return this.readableOnly ? "count-readable-files" : "count-files";
    }

    @Override
    protected void perform() {
        countUnder(this.root);
    }

    private void countUnder(File f) {
        File[] children = f.listFiles();
        if (children == null) {
            if (f.isFile() && (!this.readableOnly || f.canRead())) {
                this.count++;
            }
            return;
        }
        for (int i = 0; i < children.length && !isTerminated(); i++) {
            countUnder(children[i]);
        }
    }

    /**
     * The path and the files counted so far.
     */
    @Override
    protected void describe(BaseWriter w) throws IOException {
        w.add("path", this.root.getAbsolutePath());
        w.add("nb-files", this.count);
    }
}
