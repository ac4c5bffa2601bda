package app.client;

import java.util.List;

/**
 * "@name" selects the attribute of that name, compared as XmlElement.getAttribute does.
 */
public class AttributeStep extends XPathStep {

    public AttributeStep(String name) {
        this.name = name;
    }

    public void select(XmlElement e, List selected) {
        NamedValue a = e.getAttribute(name);
        if (a != null) {
            selected.add(a);
        }
    }
}
