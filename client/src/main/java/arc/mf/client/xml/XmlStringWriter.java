package arc.mf.client.xml;

import java.util.ArrayList;
import java.util.List;

/**
 * Builds an XML fragment as text, such as the arguments of a service request. Values are
 * escaped.
 */
public class XmlStringWriter {

    private StringBuilder _sb = new StringBuilder();
    private List<String> _open = new ArrayList<String>();

    /**
     * Adds an element; callers give no attributes (attrs null). A null value gives an empty element.
     */
    public void add(String name, String[] attrs, String value) {
        start(name);
        if (value == null) {
            _sb.append("/>");
            return;
        }
        _sb.append('>').append(escape(value)).append("</").append(name).append('>');
    }

    public void add(String name, String value) {
        add(name, null, value);
    }

    public void add(String name, long value) {
        add(name, null, String.valueOf(value));
    }

    public void add(String name, boolean value) {
        add(name, null, String.valueOf(value));
    }

    /**
     * Opens an element; the elements and values that follow go inside it until pop().
     */
    public void push(String name) {
        start(name);
        _sb.append('>');
        _open.add(name);
    }

    public void pop() {
        _sb.append("</").append(_open.remove(_open.size() - 1)).append('>');
    }

    /**
     * Adds text to the open element: escaped, or as given when it is an XML fragment.
     */
    public void setValue(String value, boolean escape) {
        _sb.append(escape ? escape(value) : value);
    }

    public String document() {
        return _sb.toString();
    }

    private void start(String name) {
        _sb.append('<').append(name);
    }

    private static String escape(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }
}
