package app.client;

import java.util.List;
import java.util.Vector;

/**
 * Selects the children of a name, in document order, that pass the predicate if there is one.
 */
public class ElementStep extends XPathStep {
    private Predicate predicate;

    public ElementStep(String name, Predicate predicate) {
        this.name = name;
        this.predicate = predicate;
    }

    public void select(XmlElement e, List selected) {
        Vector children = e.getChildren();
        if (children == null) {
            return;
        }
        int position = 0;
        for (int i = 0; i < children.size(); i++) {
            XmlElement c = (XmlElement) children.get(i);
            if (nameMatches(name, c) && (predicate == null || predicate.matches(c, ++position))) {
                selected.add(c);
            }
        }
    }

    /**
     * As XmlElement.findElement compares names: case-insensitively, and by qualified name only
     * when the name has a prefix.
     */
    static boolean nameMatches(String name, XmlElement c) {
        return (name.indexOf(':') == -1 ? c.getName() : c.getQualifiedName()).equalsIgnoreCase(name);
    }
}
