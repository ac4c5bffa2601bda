package arc.mf.client.xml;

import com.google.gwt.xml.client.Element;
import com.google.gwt.xml.client.Node;
import com.google.gwt.xml.client.NodeList;

import java.util.ArrayList;
import java.util.List;

/**
 * An element of a parsed XML document. Paths are element names separated by '/', relative to this
 * element, or absolute from the document's root when they start with '/'; the last step may be an
 * attribute, "@name". Examples: "session", "route/error/message", "route/@ip",
 * "/response/reply/@type".
 */
public class XmlElement {

    private Element _e;

    public XmlElement(Element e) {
        _e = e;
    }

    /**
     * The text of the first element, or the value of the first attribute, the path selects; null
     * when it selects nothing.
     */
    public String value(String path) {
        List<String> vs = values(path);
        return vs == null ? null : vs.get(0);
    }

    /**
     * All the values the path selects, in document order; null when there are none.
     */
    public List<String> values(String path) {
        List<String> vs = new ArrayList<String>();
        int idx = path.lastIndexOf('/');
        String last = path.substring(idx + 1);
        if (last.startsWith("@")) {
            String attr = last.substring(1);
            for (Element e : select(idx == -1 ? "" : path.substring(0, idx))) {
                if (e.hasAttribute(attr)) {
                    vs.add(e.getAttribute(attr));
                }
            }
        } else {
            for (Element e : select(path)) {
                String v = text(e);
                if (v != null) {
                    vs.add(v);
                }
            }
        }
        return vs.isEmpty() ? null : vs;
    }

    /**
     * The first element the path selects, or null.
     */
    public XmlElement element(String path) {
        List<XmlElement> es = elements(path);
        return es == null ? null : es.get(0);
    }

    /**
     * The elements the path selects, in document order; null when there are none.
     */
    public List<XmlElement> elements(String path) {
        List<Element> es = select(path);
        if (es.isEmpty()) {
            return null;
        }
        List<XmlElement> xes = new ArrayList<XmlElement>(es.size());
        for (Element e : es) {
            xes.add(new XmlElement(e));
        }
        return xes;
    }

    /**
     * Throws NumberFormatException when the path selects nothing or no number.
     */
    public long longValue(String path) {
        String v = value(path);
        if (v == null) {
            throw new NumberFormatException("No value for " + path);
        }
        return Long.parseLong(v.trim());
    }

    public long longValue(String path, long dv) {
        String v = value(path);
        return v == null ? dv : Long.parseLong(v.trim());
    }

    public boolean booleanValue(String path, boolean dv) {
        String v = value(path);
        return v == null ? dv : Boolean.parseBoolean(v.trim());
    }

    /**
     * The element as XML text.
     */
    @Override
    public String toString() {
        return _e.toString();
    }

    private List<Element> select(String path) {
        List<Element> es = new ArrayList<Element>();
        if (path.startsWith("/")) {
            // The first step names the document's root element.
            Element root = _e.getOwnerDocument().getDocumentElement();
            int idx = path.indexOf('/', 1);
            String first = idx == -1 ? path.substring(1) : path.substring(1, idx);
            if (root.getNodeName().equals(first)) {
                es.add(root);
            }
            path = idx == -1 ? "" : path.substring(idx + 1);
        } else {
            es.add(_e);
        }
        if (path.length() == 0) {
            return es;
        }
        for (String step : path.split("/")) {
            List<Element> next = new ArrayList<Element>();
            for (Element e : es) {
                NodeList ns = e.getChildNodes();
                for (int i = 0; i < ns.getLength(); i++) {
                    Node n = ns.item(i);
                    if (n.getNodeType() == Node.ELEMENT_NODE && n.getNodeName().equals(step)) {
                        next.add((Element) n);
                    }
                }
            }
            es = next;
        }
        return es;
    }

    /**
     * The element's own text, or null when it has none.
     */
    private static String text(Element e) {
        String s = null;
        NodeList ns = e.getChildNodes();
        for (int i = 0; i < ns.getLength(); i++) {
            Node n = ns.item(i);
            if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
                s = s == null ? n.getNodeValue() : s + n.getNodeValue();
            }
        }
        return s;
    }
}
