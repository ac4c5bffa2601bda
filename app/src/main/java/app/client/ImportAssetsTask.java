/*
 * perform opens one server session and, import by import, builds a FileSystemCompiler on the
 * import's file and construct, registers itself as its listener and hands it to a
 * ParallelTransfer. Each transfer's file count is added to the total. The compiler field lets
 * stop, on another thread, terminate the walk in progress. onProgress adds compiled bytes to the
 * job's byte count, and describe reports the file total.
 */
package app.client;

import arc.file.matching.FileSystemCompiler;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Vector;

/**
 * Imports files and directories as assets: each FileImport is walked by a compiler under its
 * profile's construct, and its files are sent by a ParallelTransfer as new assets of its namespace.
 * Profiles and files are checked before anything is sent.
 */
public class ImportAssetsTask extends JobTask implements CompilerListener {

    private Vector imports;
    /**
     * Volatile so that stop, running on another thread, sees the compiler most recently set by
     * perform.
     */
    private volatile FileSystemCompiler compiler = null;
    private long files = 0;

    public ImportAssetsTask(String url, Vector imports) {
        this.imports = imports;
    }

    @Override
    public String getName() {
        return "import-assets";
    }

    @Override
    protected void perform() throws Throwable {
        for (int i = 0; i < this.imports.size(); i++) {
            FileImport fi = (FileImport) this.imports.get(i);
            // Called only for its exception: an unknown profile name fails the job here, before
            // any connection is opened.
            fi.getConstruct();
            if (!fi.getFile().exists()) {
                throw new FileNotFoundException("No such file or directory: " + fi.getFile().getPath());
            }
        }
        ServerConnection cn = connect();
        try {
            for (int i = 0; i < this.imports.size() && !isTerminated(); i++) {
                FileImport fi = (FileImport) this.imports.get(i);
                FileSystemCompiler c = new FileSystemCompiler(fi.getFile(), fi.getConstruct());
                c.addListener(this);
                // Set before the isTerminated check: a terminate that arrives earlier is caught by
                // that check, and one that arrives later finds this compiler through stop.
                this.compiler = c;
                if (isTerminated()) {
                    c.terminate();
                }
                Long n = new ParallelTransfer(c, fi).run(cn);
                // Shares the lock with describe, so a status read never sees a half-updated total.
                synchronized (this) {
                    this.files += n.longValue();
                }
            }
        } finally {
            cn.disconnect();
        }
    }

    @Override
    protected void stop() {
        FileSystemCompiler c = this.compiler;
        if (c != null) {
            c.terminate();
        }
    }

    @Override
    protected synchronized void describe(BaseWriter writer) throws IOException {
        writer.add("nb-files", this.files);
    }

    public void onProgress(long progressInBytes) {
        count(progressInBytes);
    }

    public void onFileStart(AssetRequest rule, String proposedName, long size) {
    }

    public void onFileDone(AssetRequest rule, String proposedName, long size) {
    }

    public void onFileSkipped(AssetRequest rule, String proposedName, long size) {
    }

    public void onFileFailed(AssetRequest rule, String proposedName, long size) {
    }

    public void onRuleStart(AssetRequest rule, String message) {
    }

    public void onRuleEnd(AssetRequest rule, String message, long timeInMillis) {
    }

    public void onRuleError(AssetRequest rule, String message, Throwable cause) {
    }

    public void onRuleSkipped(AssetRequest rule, String message) {
    }
}
