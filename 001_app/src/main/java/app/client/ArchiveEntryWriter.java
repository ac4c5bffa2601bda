package app.client;

/**
 * Writes the entries of an archive (FileSystemCompiler.writeEntry).
 */
public interface ArchiveEntryWriter {
}
