package app.client;

/**
 * Compares the value of the element's attribute of a name, as ElementTest compares child text.
 */
public class AttributeTest extends ElementTest {

    public AttributeTest(String name, int axis, Number operand) {
        super(name, axis, operand);
    }

    public AttributeTest(String name, int axis, String operand) {
        super(name, axis, operand);
    }

    public boolean matches(XmlElement e, int position) {
        NamedValue a = e.getAttribute(name);
        return a != null && test(a.getValue());
    }
}
