package arc.xml;

import app.client.XmlElement;

import java.util.Stack;

/**
 * A class for building XmlElements.
 */
public class XmlDocMaker {
	
    // A stack of XmlElements so far built
    private Stack nodeStack = new Stack();
    // The current element being worked on
    private XmlElement currentNode = null;

}
