package app.client;

import arc.xml.XmlDoc;

/**
 * Bean for storing a single mapping of a value onto an XML document.
 * <p>
 * The value is written below the element found at the XPath, either as a new
 * child element or as the value of that element.
 */

public class MetadataField {

    private String sourceName; // The name of the metadata value.
    private String xpath; // The associated XPath for the metadata element.
    private String elementName; // The element name used instead of the default one (if any).
    private NodeKind kind; // The kind of the metadata element (Element or Value).

    public String getSourceName() {
        return sourceName;
    }

    public String getXpath() {
        return xpath;
    }

    public String getElementName() {
    	return elementName;
    }

    /**
     * A null value, or an XPath that finds no element, leaves the document unchanged. The field's
     * own element name overrides the default one.
     */
    public void applyValue(XmlElement into, String defaultElementName, String value) throws XmlDoc.ExInvalidPathSyntax {
    	if (value == null) return;

    	String name = defaultElementName;
    	if (getElementName() != null) name = getElementName();

    	XmlElement f = into.findElement(getXpath());
    	if (f == null) return;

    	switch (kind) {
    		case ELEMENT:	f.addChild(new XmlElement(name, value));  break;
    		case VALUE:		f.setValue(value);  break;
    	}
    }

    /**
     * In ELEMENT mode the copy() result is renamed and attached. In VALUE mode the element's
     * toString() text replaces the target's value.
     */
    public void applyElement(XmlElement into, String defaultElementName, XmlElement value) throws XmlDoc.ExInvalidPathSyntax {
    	if (value == null) return;

    	String name = defaultElementName;
    	if (getElementName() != null) name = getElementName();

    	XmlElement f = into.findElement(getXpath());
    	if (f == null) return;

    	switch (kind) {
    		case ELEMENT: {
    				XmlElement copy = value.copy();
    				copy.setName(name);
    	    		f.addChild(copy);
    	    		break;
    			}
    		case VALUE:		f.setValue(value.toString());  break;
    	}
    }

}
