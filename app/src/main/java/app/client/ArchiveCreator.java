package app.client;

import arc.archive.ArchiveXmlOutput;

import java.io.OutputStream;

/**
 * Makes the writer that packs files into one archive. The archive type here is zip.
 */
public class ArchiveCreator {

    public static final int ZIP = 1;

    /**
     * @param closeOutput callers pass false: closing the writer only ends the archive.
     */
    public static ArchiveEntryWriter create(OutputStream out, int type, boolean closeOutput)
            throws ArchiveXmlOutput.ExInvalidType {
        if (type != ZIP) {
            throw new ArchiveXmlOutput.ExInvalidType(String.valueOf(type));
        }
        return new ArchiveEntryWriter(out);
    }
}
