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
     * @param rs     The second file passed with it.
     */
    public void process(File source, File rs);

    /**
     * Retrieves the list of collected entries.
     * 
     * @return A list of entries.
     */
    public List getEntries();
}
