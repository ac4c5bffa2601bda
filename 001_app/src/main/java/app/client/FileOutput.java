package app.client;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * A file written as text, in the encoding that FileReader reads it back with.
 */
public class FileOutput extends FileWriter {

    public FileOutput(File file) throws IOException {
        super(file);
    }
}
