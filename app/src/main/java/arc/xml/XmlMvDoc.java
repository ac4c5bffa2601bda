package arc.xml;

import app.client.XmlElement;

/**
 * A class implementing the MvDoc version of an XML document. 
 */
public class XmlMvDoc {

	private XmlElement root = null;
	private XmlElement versionNode = null;
	private XmlElement docsNode = null;


	public XmlMvDoc() {
		// Setup the basic MvDoc skeleton
		root = new XmlElement("mvdoc");
		// The version node starts with the text "0"; adding it first puts it before docs in the
		// output.
		versionNode = new XmlElement("version", "0");
		root.addChild(versionNode);
		docsNode = new XmlElement("docs");
		root.addChild(docsNode);
	}
	
}
