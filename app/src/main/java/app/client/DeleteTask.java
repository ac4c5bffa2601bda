package app.client;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

/**
 * Deletes a local file or directory with all it holds, depth first, stopping at the first entry
 * that can't be deleted. Counts the directories and files deleted and keeps the failed path.
 */
public class DeleteTask extends Task implements DeleteListener {

    private String pathName;
    private Set directories = new HashSet();
    private long directoryCount = 0;
    private long fileCount = 0;
    private String failed = null;

    public DeleteTask(String pathName) {
        this.pathName = pathName;
    }

    public long getDirectoryCount() {
        return this.directoryCount;
    }

    public long getFileCount() {
        return this.fileCount;
    }

    public String getFailed() {
        return this.failed;
    }

    @Override
    public String getName() {
        return "delete: " + this.pathName;
    }

    @Override
    protected String execute() {
        File root = new File(this.pathName);
        // What is a directory is found before deleting, since a deleted one no longer tells.
        findDirectories(root);
        if (FileUtils.deleteContents(root, this)) {
            long length = root.length();
            if (root.delete()) {
                onDeleted(root, length);
            } else {
                onDeleteFailed(root);
            }
        }
        return null;
    }

    private void findDirectories(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            this.directories.add(f);
            for (int i = 0; i < children.length; i++) {
                findDirectories(children[i]);
            }
        }
    }

    public void onDeleted(File file, long length) {
        if (this.directories.contains(file)) {
            this.directoryCount++;
        } else {
            this.fileCount++;
        }
    }

    public void onDeleteFailed(File file) {
        this.failed = file.getAbsolutePath();
    }
}
