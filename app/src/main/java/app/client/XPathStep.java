package app.client;

import java.util.List;

/**
 * One step of a compiled XPath: adds the nodes it selects from an element to a list.
 */
public abstract class XPathStep {
    protected String name;

    public String getName() {
        return name;
    }

    public abstract void select(XmlElement e, List selected);
}
