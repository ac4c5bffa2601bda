package app.client;

import java.util.Vector;

/**
 * Compares the text of the element's children of a name with a number or a string. The axis is 1
 * for "=" and 2 for "!=". An element with no such child matches neither; a text that is not a
 * number differs from every number.
 */
public class ElementTest extends Predicate {
    protected String name;
    private int axis;
    private Object operand;

    public ElementTest(String name, int axis, Number operand) {
        this.name = name;
        this.axis = axis;
        this.operand = operand;
    }

    public ElementTest(String name, int axis, String operand) {
        this.name = name;
        this.axis = axis;
        this.operand = operand;
    }

    public boolean matches(XmlElement e, int position) {
        Vector children = e.getChildren();
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                XmlElement c = (XmlElement) children.get(i);
                if (ElementStep.nameMatches(name, c) && test(c.getValue())) {
                    return true;
                }
            }
        }
        return false;
    }

    protected boolean test(String value) {
        if (value == null) {
            return false;
        }
        boolean equal;
        if (operand instanceof Number) {
            try {
                equal = Double.parseDouble(value.trim()) == ((Number) operand).doubleValue();
            } catch (NumberFormatException e) {
                equal = false;
            }
        } else {
            equal = value.equals(operand);
        }
        return (axis == 1) == equal;
    }
}
