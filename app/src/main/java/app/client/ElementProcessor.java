package app.client;

import java.io.File;
import java.util.List;

/**
 * Interface for processing files and collecting the resulting entries.
 */

public interface ElementProcessor {

    /**
     * Processes a file.
     * 
     * @param source The file to process.
     * @param baseDirectory The directory the file lies in, or the file itself when it is a directory.
     */
    public void process(File source, File baseDirectory);

    /**
     * Retrieves the list of collected entries.
     * 
     * @return A list of entries.
     */
    public List getEntries();
}
