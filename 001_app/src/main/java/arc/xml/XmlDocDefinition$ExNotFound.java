package arc.xml;

/**
 * Exception class used when a document definition is not found
 */
public class XmlDocDefinition$ExNotFound extends Throwable {
    /**
     * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
     */
    public XmlDocDefinition$ExNotFound(String name) {
        super("The document definition '" + name + "' could not be found");
    }
}
