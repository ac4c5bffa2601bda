package app.client;

import arc.xml.XmlDocDefinition;

import java.text.ParseException;
import java.util.Collection;
import java.util.Vector;

/**
 * A node of an XML document definition: an element with its type, how often it may occur in its
 * parent (a negative maximum has no limit) and its child nodes. Elements are written with the
 * node's formatter and checked against it.
 */
public class NamespaceContext {

    private String name;
    private ElementType type;
    private String description;
    private int minOccurs;
    private int maxOccurs;
    private NamespaceContext parent;
    private Vector nodes = new Vector();

    public NamespaceContext(String name, ElementType type, String description, int minOccurs, int maxOccurs) {
        this.name = name;
        this.type = type;
        this.description = description;
        this.minOccurs = minOccurs;
        this.maxOccurs = maxOccurs;
    }

    public String getName() {
        return name;
    }

    public NamespaceContext getParent() {
        return parent;
    }

    public String getPath() {
        return (parent == null) ? "/" + name : parent.getPath() + "/" + name;
    }

    public void addNode(NamespaceContext node) {
        node.parent = this;
        nodes.add(node);
    }

    public NodeFormatter getFormatter() {
        return type;
    }

    /**
     * The child node of that name, or null.
     */
    public NamespaceContext getNode(String childName) {
        for (int i = 0; i < nodes.size(); i++) {
            NamespaceContext node = (NamespaceContext) nodes.get(i);
            if (node.name.equals(childName)) {
                return node;
            }
        }
        return null;
    }

    /**
     * Checks the element at path, and its tree, against this node: its name (when checkName is
     * set), the type of its value, that each child is declared and that each declared child
     * occurs as often as allowed. Throws at the first fault.
     */
    public void checkElement(String path, XmlElement e, boolean checkName) throws XmlDocDefinition.ExInvalidXpath, ParseException {
        if (checkName && !name.equals(e.getName())) {
            throw new XmlDocDefinition.ExInvalidXpath(path, "expected element '" + name + "'");
        }
        if (e.getValue() != null) {
            type.check(path, e.getValue());
        }

        Vector children = e.getChildren();
        for (int i = 0; (children != null) && (i < children.size()); i++) {
            XmlElement child = (XmlElement) children.get(i);
            NamespaceContext node = getNode(child.getName());
            String at = path + "/" + child.describe();
            if (node == null) {
                throw new XmlDocDefinition.ExInvalidXpath(at, "element not in the definition");
            }
            node.checkElement(at, child, false);
        }

        for (int i = 0; i < nodes.size(); i++) {
            NamespaceContext node = (NamespaceContext) nodes.get(i);
            Collection found = e.findChildren(node.name);
            int n = (found == null) ? 0 : found.size();
            if ((n < node.minOccurs) || ((node.maxOccurs >= 0) && (n > node.maxOccurs))) {
                throw new XmlDocDefinition.ExInvalidXpath(path, "'" + node.name + "' (" + node.description + ") occurs " + n
                        + " times, expected " + node.minOccurs + " to " + ((node.maxOccurs < 0) ? "any" : "" + node.maxOccurs));
            }
        }
    }

}
