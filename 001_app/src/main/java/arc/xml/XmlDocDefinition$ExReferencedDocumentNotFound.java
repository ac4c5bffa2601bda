package arc.xml;

/**
 * Exception class used when a referenced document definition is not found
 */
public class XmlDocDefinition$ExReferencedDocumentNotFound extends Throwable {
    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
     */
    public XmlDocDefinition$ExReferencedDocumentNotFound(String name) {
        super("The referenced document definition '" + name + "' could not be found");
    }
}
