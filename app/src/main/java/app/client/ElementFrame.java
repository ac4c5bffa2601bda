/*
 * Holds one element under construction and a pooled buffer for its text. Chunks of text are
 * appended, then close stores any text as the element's value and returns the buffer to the pool.
 */
package app.client;

import arc.xml.XmlDoc;

public class ElementFrame {

	// Data //
	public XmlElement element;

	public PooledStringBuffer buffer;

	public ElementFrame(XmlElement c) {
		element = c;
		buffer = XmlDoc.obtainBuilder();
	}

	public void addChild(XmlElement c) {
		element.addChild(c);
	}

	public void appendText(char[] data, int start, int len) {
		buffer.append(data, start, len);
	}

	public void close() {
		if (buffer.length() > 0)
			element.value = buffer.toString();
		XmlDoc.returnBuilder(buffer);
	}

}
