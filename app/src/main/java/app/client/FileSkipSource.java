/*
 * Implements Seekable for a file: each seek opens a fresh stream, runs StreamChecksum.checksum
 * over the given length and closes the stream in finally.
 */
package app.client;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class FileSkipSource implements Seekable {
    private File file;

    public FileSkipSource(File file) {
        this.file = file;
    }

    public long seek(long length) throws IOException {
        FileInputStream in = new FileInputStream(file);
        try {
            return StreamChecksum.checksum(in, length);
        } finally {
            in.close();
        }
    }
}
