package app.client;

/**
 * Creates the ArchiveEntryWriter of an asset's content (FileSystemCompiler).
 */
public class ArchiveCreator {
}
