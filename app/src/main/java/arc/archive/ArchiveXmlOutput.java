package arc.archive;

/**
 * Holds the error an archive writer raises for an entry type it cannot write.
 */
public class ArchiveXmlOutput {

    public static class ExInvalidType extends Exception {
        public ExInvalidType(String type) {
            super("Invalid archive entry type: " + type);
        }
    }
}
