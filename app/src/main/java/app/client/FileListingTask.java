/*
 * Writes a description of one file or directory to a BaseWriter as an async task, producing no
 * result.
 */
package app.client;

import java.io.File;
import java.io.IOException;

public class FileListingTask extends AsyncTask {

    private BaseWriter output;
    private File root;
    
    public FileListingTask(BaseWriter output, File root) {

        this.output = output;
        this.root = root;
        
    }
    
    @Override
    protected String doWork() throws IOException {

        FileTreeWriter.writeEntries(this.output, this.root);
        
        return null;
    }

    @Override
    public String taskName() {
        // The name is null, so the base class logs it as null.
        return null;
    }

}
