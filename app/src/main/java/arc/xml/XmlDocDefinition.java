package arc.xml;

import app.client.NamespaceContext;
import app.client.Placeholder;
import app.client.XPathCache;
import app.client.XmlElement;
import arc.dtype.XmlDocType;

import java.text.ParseException;
import java.util.Collection;
import java.util.List;

/**
 * Class representing an XML document definition.
 */
public class XmlDocDefinition {
	
    // A shared placeholder instance
	public static final Placeholder placeholder = new Placeholder(null, -1);
	
	/**
	 * Constructor
	 *
	 * Create a definition whose root node has the given name.
	 */
	public XmlDocDefinition(String root) {
        // Every definition starts from a root node with this name; nodes added later attach
        // beneath it.
        rootNode = new NamespaceContext(root, XmlDocType.DEFAULT, "root node", 1, 1);
    }

    
    /**
     * Without a name, the root node is called "root".
     */
    public XmlDocDefinition() {
        this("root");
    }

    /**
     * Add a child node to the root node of the definition
     */
    public NamespaceContext addChild(NamespaceContext child) {
    	// Returns the child passed in, so the caller can keep configuring it after adding.
    	rootNode.addNode(child);
        return child;
    }

	
    public void validate(XmlElement e) throws XmlDocDefinition.ExInvalidXpath, ParseException {
		// Validation starts at the root node; e must not be null, since describe() is called on
		// it.
		rootNode.checkElement(e.describe(), e, true);
    }
    

    // The node representing the root of the definition
    private NamespaceContext rootNode = null;

	private List pending = null;
    private Collection referenced = null;
	private Collection elements = null;

    private int level = 1;
    
    private static XPathCache xpathCache = null;
	

    /**
     * Exception class used when a document definition is not found
     */
    public static class ExNotFound extends Throwable {
        /**
         * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
         */
        public ExNotFound(String name) {
            super("The document definition '" + name + "' could not be found");
        }
    }

    /**
     * Exception class used when a referenced document definition is not found
     */
    public static class ExReferencedDocumentNotFound extends Throwable {
        /**
         * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
         */
        public ExReferencedDocumentNotFound(String name) {
            super("The referenced document definition '" + name + "' could not be found");
        }
    }

    /**
     * Exception class used when a referenced document element is not found
     */
    public static class ExReferencedElementNotFound extends Throwable {
        /**
         * Extends Throwable, not Exception, so catch (Exception) blocks do not catch it.
         */
        public ExReferencedElementNotFound(String path) {
            super("Referenced element not found at '" + path + "'");
        }
    }

    /**
     * Exception class used when an element does not match the definition
     */
    public static class ExInvalidXpath extends Exception {
        public ExInvalidXpath(String path, String reason) {
            super("Invalid element at '" + path + "': " + reason);
        }
    }
}
