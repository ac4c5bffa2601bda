/*
 * One parsed path step: a name, an optional index (-1 when absent), and an optional attribute or
 * child-value test.
 */
package app.client;

class PathStep {

	public String name = null;

	public boolean namespaced = false;

	public boolean hasPredicate = false;

	public String childName = null;

	public String attrName = null;

	public String attrValue = null;

	public int index = -1;

}
