package arc.xml;

/**
 * Exception class used when a referenced document element is not found
 */
public class XmlDocDefinition$ExReferencedElementNotFound extends Throwable {
    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
     */
    public XmlDocDefinition$ExReferencedElementNotFound(String path) {
        super("Referenced element not found at '" + path + "'");
    }
}
