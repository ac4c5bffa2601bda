package app.client;

import arc.xml.xpath.ExSyntaxError;

import java.util.Collection;
import java.util.List;
import java.util.Vector;

/**
 * A compiled XPath: steps taken from an element, each from the nodes the one before selected.
 * "a/b" is the b children of the a children, "a/@x" the x attributes of the a children. Selections
 * give null, not an empty list, when nothing matches.
 */
public class ParsedPath {
    private Vector steps = new Vector();

    public static ParsedPath parse(String path) throws ExSyntaxError {
        return XPathCache.get(path);
    }

    public void addStep(XPathStep step) {
        steps.add(step);
    }

    public XmlNode selectNode(XmlElement e) {
        Collection nodes = selectNodes(e, true);
        return nodes == null ? null : (XmlNode) nodes.iterator().next();
    }

    /**
     * With first, only the first node in document order is returned.
     */
    public Collection selectNodes(XmlElement e, boolean first) {
        List nodes = new Vector(1);
        nodes.add(e);
        for (int i = 0; i < steps.size() && !nodes.isEmpty(); i++) {
            List selected = new Vector();
            for (int j = 0; j < nodes.size(); j++) {
                // An attribute has no children, so only elements lead further.
                if (nodes.get(j) instanceof XmlElement) {
                    ((XPathStep) steps.get(i)).select((XmlElement) nodes.get(j), selected);
                }
            }
            nodes = selected;
        }
        if (nodes.isEmpty()) {
            return null;
        }
        return first ? nodes.subList(0, 1) : nodes;
    }

    /**
     * The elements selected; null when the path ends in an attribute.
     */
    public Vector selectElements(XmlElement e) {
        Collection nodes = selectNodes(e, false);
        return (nodes == null || steps.lastElement() instanceof AttributeStep) ? null : new Vector(nodes);
    }
}
