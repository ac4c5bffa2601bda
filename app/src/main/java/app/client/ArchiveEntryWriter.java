package app.client;

import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Writes the entries of a zip archive, one file each, under paths that join with "/".
 */
public class ArchiveEntryWriter {

    private ZipOutputStream zip;

    public ArchiveEntryWriter(OutputStream out) {
        this.zip = new ZipOutputStream(out);
    }

    /**
     * Zip keeps no mime type, so the entry's is not written.
     */
    public void add(String mimeType, String path, PositionedInputStream in) throws IOException {
        zip.putNextEntry(new ZipEntry(path));
        StreamCopier.copy(in, zip);
        zip.closeEntry();
    }

    public void close() throws IOException {
        zip.finish();
    }
}
