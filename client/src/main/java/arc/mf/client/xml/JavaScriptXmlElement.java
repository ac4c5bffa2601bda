package arc.mf.client.xml;

import com.google.gwt.core.client.JavaScriptObject;
import com.google.gwt.xml.client.Element;

/**
 * An XmlElement over an XML DOM node that script outside this module handed in, kept together with
 * the script object (doc) it came with.
 */
public class JavaScriptXmlElement extends XmlElement {

    private JavaScriptObject _doc;
    private JavaScriptObject _xml;

    public JavaScriptXmlElement(JavaScriptObject doc, JavaScriptObject xml) {
        super(wrap(xml));
        _doc = doc;
        _xml = xml;
    }

    public JavaScriptObject document() {
        return _doc;
    }

    public JavaScriptObject xml() {
        return _xml;
    }

    /**
     * A DOM document stands for its root element.
     */
    private static native Element wrap(JavaScriptObject xml) /*-{
        var e = xml.documentElement ? xml.documentElement : xml;
        return @com.google.gwt.xml.client.impl.NodeImpl::build(Lcom/google/gwt/core/client/JavaScriptObject;)(e);
    }-*/;
}
