package app.client;

import arc.xml.XmlDoc;

import java.util.Stack;
import java.util.Vector;

import org.xml.sax.Attributes;
import org.xml.sax.Locator;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Builds an XmlElement tree from SAX events. The frame stack holds one entry per open element,
 * with the innermost on top.
 */
public class XmlSaxHandler extends DefaultHandler {
	
	public XmlSaxHandler() {
		doc = null;
		atElementStart = true;
	}

	public void setDocument(XmlDoc xmlDoc) {
		doc = xmlDoc;
		atElementStart = true;
	}

	public void setDocumentLocator(Locator locator) {

	}

	/**
	 * Receive notification of the beginning of a document.
	 * 
	 * The default implementation does nothing. Applications may use this method
	 * to initialize shared structures.
	 */
	public void startDocument() {
		atElementStart = true;
	}

	/**
	 * Mappings wait until the next startElement, which writes them as attributes and clears the
	 * list. An empty prefix is the default namespace and becomes plain "xmlns".
	 */
	public void startPrefixMapping(String prefix, String uri) {
		if (prefixes == null)
			prefixes = new Vector();
		PrefixMapping mapping = new PrefixMapping();
		mapping.prefix = (prefix.length() > 0) ? prefix : null;
		mapping.uri = uri;
		prefixes.add(mapping);
	}

	public void endPrefixMapping(String prefix) {

	}

	public void skippedEntity(String name) {}

	/**
	 * Receive notification of the end of a document.
	 */
	public void endDocument() {}

	/**
	 * Receive notification of character data.
	 * 
	 * <p>
	 * The parser will call this method to report each chunk of character data.
	 * SAX parsers may return all contiguous character data in a single chunk,
	 * or they may split it into several chunks; however, all of the characters
	 * in any single event must come from the same external entity so that the
	 * Locator provides useful information.
	 * </p>
	 * 
	 * <p>
	 * The application must not attempt to read from the array outside of the
	 * specified range.
	 * </p>
	 * 
	 * <p>
	 * Individual characters may consist of more than one Java <code>char</code>
	 * value. There are two important cases where this happens, because
	 * characters can't be represented in just sixteen bits. In one case, single
	 * characters are represented by a <em>surrogate pair</em>, two
	 * <code>char</code> values in sequence from the high surrogate block of the
	 * Unicode code space. Second, characters may be combined using a character
	 * combining mechanism such as
	 * <em>Unicode combining accents</em>. Such combining characters may be
	 * separated from their "base" characters, because of any ignorable
	 * intervening text, so the base character won't necessarily be immediately
	 * before the combining ones.
	 * </p>
	 * 
	 * <p>
	 * The parser will return no text node if the only text is ignorable white
	 * space. SAX parsers may return ignorable text in one or more chunks; it is
	 * left up to applications to recognize and discard it if that is
	 * appropriate.
	 * </p>
	 * 
	 * @param ch the characters.
	 * @param start the start position in the array.
	 * @param length the number of characters to read from the array.
	 */
	public void characters(char ch[], int start, int length) {
		// doc must have been set through setDocument. While it reports parsing, whitespace-only
		// chunks are dropped until the element has text: indentation goes, while a whitespace
		// chunk that SAX splits out of longer text stays.
		if (doc.getParsing() && currentFrame().buffer.length() == 0) {
			boolean whitespaceFlag = true;
			for (int i = start; i < start + length; i++) {
				if (!Character.isWhitespace(ch[i])) {
					whitespaceFlag = false;
					break;
				}
			}
			if (whitespaceFlag)
				return;
		}
		
		// Checked only for the first chunk after an end tag or the document start, and only one
		// '\n' is removed.
		if (atElementStart) {
			// Skip the first new line that follows an element end
			if (ch[start] == '\n') {
				start++;
				length--;
			}
			atElementStart = false;
		}
		if (length > 0)
			currentFrame().appendText(ch, start, length);
	}

	/**
	 * Receive notification of ignorable whitespace in element content.
	 * 
	 * <p>
	 * Validating Parsers must use this method to report each chunk of
	 * whitespace in element content (see the W3C XML 1.0 recommendation,
	 * section 2.10): non-validating parsers may also use this method if they
	 * are capable of parsing and using content models.
	 * </p>
	 * 
	 * <p>
	 * SAX parsers may return all contiguous whitespace in a single chunk, or
	 * they may split it into several chunks; however, all of the characters in
	 * any single event must come from the same external entity, so that the
	 * Locator provides useful information.
	 * </p>
	 * 
	 * <p>
	 * The application must not attempt to read from the array outside of the
	 * specified range.
	 * </p>
	 * 
	 * @param ch the characters from the XML document.
	 * @param start the start position in the array.
	 * @param length the number of characters to read from the array.
	 * @see #characters
	 */
	public void ignorableWhitespace(char ch[], int start, int length) {}

	/**
	 * Receive notification of a processing instruction.
	 * 
	 * <p>
	 * The parser will invoke this method once for each processing instruction
	 * found: note that processing instructions may occur before or after the
	 * main document element.
	 * </p>
	 * 
	 * <p>
	 * A SAX parser should never report an XML declaration (XML 1.0, section
	 * 2.8) or a text declaration (XML 1.0, section 4.3.1) using this method.
	 * </p>
	 * 
	 * @param target The processing instruction target.
	 * @param data The processing instruction data, or null if none was supplied.
	 */
	public void processingInstruction(String target, String data) {}

	public void startElement(String uri, String localName, String qName, Attributes attrs) {
		// Text directly after a start tag keeps its leading newline.
		atElementStart = false;
		// Taken before the push, so this is the enclosing element, or null for the root.
		ElementFrame parentFrame = currentFrame();
		XmlElement c = new XmlElement(qName);

		// Add any prefix mappings for this element as xmlns attributes
		if (prefixes != null) {
			for (int i = 0; i < prefixes.size(); i++) {
				PrefixMapping p = (PrefixMapping) prefixes.get(i);
				String prefix = (p.prefix == null) ? "xmlns" : "xmlns:" + p.prefix;
				c.addAttribute(new NamedValue(prefix, p.uri));
			}
			prefixes.clear(); // clear referenced set
		}

		// Add attributes
		for (int idx = 0; idx < attrs.getLength(); idx++) {
			// qName is reused for each attribute name. addAttribute throws if two names differ
			// only in case.
			qName = attrs.getQName(idx);
			c.addAttribute(new NamedValue(qName, attrs.getValue(idx)));
		}

		// From here until the matching end tag, character data goes into this element's frame.
		frames.push(new ElementFrame(c));
		if (parentFrame == null)
			root = c;
		else
			parentFrame.addChild(c);
	}

	/**
	 * Receive notification of the end of an element.
	 * 
	 * The SAX parser will invoke this method at the end of every element in the
	 * XML document; there will be a corresponding startElement() event for
	 * every endElement() event (even when the element is empty).
	 * 
	 * @param namespaceURI the Namespace URI, or the empty string if the element
	 * has no Namespace URI or if Namespace processing is not being performed.
	 * @param localName the local name (without prefix), or the empty string if
	 * Namespace processing is not being performed.
	 * @param qName the qualified XML 1.0 name (with prefix), or the empty string
	 * if qualified names are not available.
	 */
	public void endElement(String uri, String localName, String qName) {
		ElementFrame frame = (ElementFrame) frames.pop();
		// close stores the collected text and returns the pooled buffer, so each frame must be
		// closed exactly once.
		frame.close();
		// Makes the parent's next text chunk skip one leading newline.
		atElementStart = true;
	}

	/**
	 * Get the root element of the document.
	 * 
	 * @return The root element.
	 */
	public XmlElement getRoot() {
		return root;
	}

	/**
	 * Reset the internal state.
	 * 
	 * This method is used by the parser to reset all internal state prior to the
	 * next document. It should not be invoked by the application.
	 */
	public void reset() {
		// Called after every parse, whether it succeeded or failed.
		doc = null;
		root = null;
		frames.clear();
	}

	/**
	 * For internal use only.
	 */

	private ElementFrame currentFrame() {
		if (frames.size() == 0)
			return null;
		else
			return (ElementFrame) frames.peek();
	}

	private XmlElement root = null;

	private XmlDoc doc;
	
	private Stack frames = new Stack();

	private Vector prefixes = null; // Namespace prefixes waiting for element

	private boolean atElementStart = false;
}
