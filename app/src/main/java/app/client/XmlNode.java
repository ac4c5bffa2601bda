/*
 * Common base for nodes with a name and a string value.
 */
package app.client;

public abstract class XmlNode {
	
	public abstract String getName();
	public abstract String getValue();
}
