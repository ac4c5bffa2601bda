package app.client;

/**
 * A node of an XML document definition that an element is written against: it gives the formatter
 * for the element's value and, by child name, the nodes for its children. Nothing in the build
 * creates one yet; writers pass null and use the default formats.
 */
public abstract class NamespaceContext {

    public abstract NodeFormatter getFormatter();

    public abstract NamespaceContext selectLong(String childName);

}
