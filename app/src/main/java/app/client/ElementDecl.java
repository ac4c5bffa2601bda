package app.client;

/**
 * A node declared in a document definition, with its type and occurrence counts.
 */
public class ElementDecl extends NamespaceContext {

    public ElementDecl(String name, ElementType type, String description, int minOccurs, int maxOccurs) {
        super(name, type, description, minOccurs, maxOccurs);
    }
}
