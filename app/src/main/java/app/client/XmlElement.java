/*
 * Builds and queries an in-memory XML tree in which each element holds a local and a qualified
 * name, an optional value object, and vectors of attributes and children that are created only
 * when first needed. Values are read back as text through format, which tries a NamespaceContext
 * formatter first and falls back to DataTypeFactory. Lookups take two routes: the select methods
 * hand paths to ParsedPath, while findElement walks slash-separated steps itself through parseStep
 * and matchChildren. The typed selectors convert the selected text and rethrow any failure
 * undeclared. Equality is deep: names compare ignoring case, values compare null-safely, and
 * children compare by position.
 */
package app.client;

import arc.dtype.DataTypeFactory;
import arc.xml.XmlDoc;
import arc.xml.xpath.ExSyntaxError;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class XmlElement extends XmlNode{

	public XmlElement(String name) {
		parent = null;
		setName(name);
		value = null;
		textFlag = false;
	}
	
	/**
	 * The value stays the given object and is only turned into text when read through getValue or
	 * format.
	 */
	public XmlElement(String name,Object value) {
		parent = null;
		setName(name);
		this.value = value;
		textFlag = false;
	}

	// Copies the element together with its attributes and child elements.
	public XmlElement copy(){
		// The copy takes the formatted string from getValue, not the original object, so a value
		// that is not a string is stored in the copy as its text.
		XmlElement c = new XmlElement(this.getQualifiedName(),this.getValue());
		// copy the attributes
		if(this.attributes != null){
			for (Iterator it = this.attributes.iterator(); it.hasNext();) {
				NamedValue attribute = (NamedValue)it.next();
				// New NamedValue objects are made so that addAttribute makes the copy their owner,
				// and the source attributes keep their own owner.
				c.addAttribute(new NamedValue(attribute.getFullName(),attribute.getValue()));
			}
		}
		
		// copy the child elements
		if( this.children != null){
			for (Iterator it = this.children.iterator(); it.hasNext();) {
				XmlElement child = (XmlElement)it.next();
				// The recursion copies the whole subtree, and addChild sets each copied child's
				// parent to the new element.
				c.addChild(child.copy());
			}
		}
	
		return c;
	}

	/**
	 * Empties children and attributes but keeps the name and value; the emptied vectors stay and
	 * are reused by later adds.
	 */
	public void clear() {
		if (children != null) {
			children.clear();
		}
		if (attributes != null) {
			attributes.clear();
		}
	}
	
	public String getName() {
		return localName;
	}

	public String getQualifiedName() {
		return qualifiedName;
	}

	/**
	 * Builds a short label such as item[id=5, type=a] from the qualified name and the attributes
	 * in insertion order; with no attributes it is just the name.
	 */
	public String describe() {
		String s = getQualifiedName();
		if ((attributes != null) && (attributes.size() > 0)) {
			String described = s + "[";
			for (int i = 0; i < attributes.size(); i++) {
				if (i > 0) {
					described = described + ", ";
				}
				NamedValue attribute = (NamedValue) attributes.get(i);
				described = described + attribute.getName() + "=" + attribute.getValue();
			}
			s = described + "]";
		}
		return s;
	}

	public String getValue() {
		return format(null);
	}

	public String format(NamespaceContext n) {
		if (value == null) {
			return null;
		} else if (n == null) {
			return DataTypeFactory.format(value);
		} else {
			// Any failure in the context's formatter is swallowed, and the default DataTypeFactory
			// text is returned instead.
			try {
				return n.getFormatter().format(value);
			} catch (Throwable e) {
			}
			return DataTypeFactory.format(value);
		}
	}

	public boolean hasText() {
		return textFlag;
	}

	public String toString() {
		return toXmlString(true);
	}

	public String toXmlString(boolean formatted) {
		return toXmlString(null, formatted);
	}

	public String toXmlString(NamespaceContext n, boolean formatted) {
		// The pooled writer goes back to WriterPool in the finally block on every path; after a
		// write error the message is printed and null is returned.
		XmlStringWriter writer = WriterPool.obtain();
		try {
			writer.writeElement(this, n, formatted);
			return writer.document();
		} catch (Throwable e) {
			System.out.println("XML convert to string error: " + e.getMessage());
			e.printStackTrace();
		} finally {
			WriterPool.release(writer);
		}
		return null;
	}

	public void setValue(String value) {
		this.value = value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public XmlNode selectNode(String path) throws ExSyntaxError {
		// Leading and trailing slashes are trimmed first, so '/a/b/' and 'a/b' select the same
		// node; a path made only of slashes becomes null before parsing.
		return ParsedPath.parse(trimSlashes(path)).selectNode(this);
	}

	public String selectText(String path) throws ExSyntaxError {
		XmlNode e = selectNode(path);
		if (e == null)
			return null;
		// Null when nothing is selected; otherwise the node's text, which can itself be null.
		return e.getValue();
	}

	public String getText(String path) throws ExSyntaxError {
		return selectText(path);
	}

	public String selectTextOrDefault(String path, String defaultValue) throws ExSyntaxError {
		String s = selectText(path);
		if (s == null) {
			s = defaultValue;
		}
		return s;
	}

	public boolean selectBoolean(String path) {
		try {
			String s = selectText(path);
			boolean value;
			try {
				value = BooleanConverter.parse(s);
			} catch (Throwable e) {
				// Any conversion failure becomes an Exception naming the path and the value; the
				// outer catch passes it, or a syntax error from selectText, on through rethrow
				// without a throws clause.
				throw new Exception("XPath " + path + " (value=" + s + ") is not a boolean.");
			}
			return value;
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public boolean selectBooleanOrDefault(String path, boolean defaultValue) {
		try {
			String s = selectText(path);
			// The default is used only when there is no text at all; text that is present goes to
			// parseOrDefault together with the same default.
			if (s == null) {
				return defaultValue;
			}
			try {
				return BooleanConverter.parseOrDefault(s, defaultValue);
			} catch (Throwable e) {
				throw new Exception("XPath " + path + " (value=" + s + ") is not a boolean.");
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public int selectIntOrDefault(String path, int defaultValue) {
		try {
			String s = selectText(path);
			// Only missing text gives the default; text such as 'abc' throws "XPath p (value=abc)
			// is not an integer." rather than falling back.
			if (s == null) {
				return defaultValue;
			}
			try {
				return IntegerConverter.parse(s);
			} catch (Throwable e) {
				throw new Exception("XPath " + path + " (value=" + s + ") is not an integer.");
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public long getLongValue() {
		try {
			try {
				// Parses this element's own formatted value, and getValue is called again to build
				// the error message.
				return LongConverter.parse(getValue());
			} catch (Throwable e) {
				throw new Exception("Element " + getName() + " (value=" + getValue() + ") is not a long integer.");
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public long selectLong(String path) {
		try {
			// There is no check for missing text here, so a null result goes straight to
			// LongConverter.parse, and any failure is reported as not a long integer.
			String s = selectText(path);
			try {
				return LongConverter.parse(s);
			} catch (Throwable e) {
				throw new Exception("XPath " + path + " (value=" + s + ") is not a long integer.");
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public long selectLongOrDefault(String path, long defaultValue) {
		try {
			String s = selectText(path);
			if (s == null) {
				return defaultValue;
			}
			try {
				return LongConverter.parse(s);
			} catch (Throwable e) {
				throw new Exception("XPath " + path + " (value=" + s + ") is not a long integer.");
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public double selectDouble(String path) {
		try {
			String s = selectText(path);
			try {
				return DoubleConverter.parse(s);
			} catch (Throwable e) {
				throw new Exception("XPath " + path + " (value=" + s
						+ ") is not a double-precision floating point number.");
			}
		} catch (Throwable err) {
			throw rethrow(err);
		}
	}

	public Collection selectNodes(String path) throws ExSyntaxError {
		// The flag passed as false asks for every match, not just the first.
		return selectNodes(path, false);
	}

	private Collection selectNodes(String path, boolean one) throws ExSyntaxError {
		// The path reaches ParsedPath as given, without trimSlashes.
		return ParsedPath.parse(path).selectNodes(this, one);
	}

	public Collection findChildren(String name) {
		// Returns null, not an empty collection, when there are no children or when nothing
		// matches.
		if (children == null)
			return null;

		List matches = null;
		// A name with ':' is compared with qualified names, otherwise with local names, in both
		// cases case-sensitively: 'x:item' matches only x:item, while 'item' matches both item and
		// x:item.
		int i = (name.indexOf(':') == -1) ? 0 : 1;
		for (int j = 0; j < children.size(); j++) {
			XmlElement c = (XmlElement) children.get(j);

			if (i != 0) {
				if (c.getQualifiedName().equals(name)) {
					if (matches == null) {
						matches = new ArrayList();
					}
					matches.add(c);
				}
			} else if (c.getName().equals(name)) {
				if (matches == null) {
					matches = new ArrayList();
				}
				matches.add(c);
			}
		}
		return matches;
	}

	public XmlElement findElement(String path) throws XmlDoc.ExInvalidPathSyntax {
		// With autocreate off, nothing is created and a missing step yields null.
		return findOrCreateElement(path, false);
	}

	private XmlElement findOrCreateElement(String path, boolean autocreate) throws XmlDoc.ExInvalidPathSyntax {

		String step, subpath;

		// Handles one step per call and recurses on the rest: '/a/b[2]/c' trims to a/b[2]/c, takes
		// step a with subpath b[2]/c, then b[2] with subpath c, then c with no subpath.
		String str = trimSlashes(path);
		int i = str.indexOf('/');

		if (i == -1) {
			// No step separator was found
			step = str;
			subpath = null;
		}else {
			step = str.substring(0, i);
			subpath = str.substring(i + 1);
		}

		// Parse the next step
		XmlElement child = null;
		// The step is parsed, and bad predicate syntax is thrown, even when the step is '.', which
		// keeps this element as the match.
		PathStep parsedStep = parseStep(step);
		if (step.equals(".")) {
			// this refers to this element
			child = this;
		}else{
			// next step is standard so look for an existing or create a new element

			if (children != null)
				child = firstMatch(parsedStep);
			
			// An element is created only when asked for and only for a plain name, because a name
			// alone is enough to build it; steps with an index or a test stay null.
			if (child == null && autocreate && !parsedStep.hasPredicate) {

				// We can auto-create the element
				if (children == null)
					children = new Vector(1);

				child = new XmlElement(parsedStep.name);
				children.add(child);
			}
		}
		
		// if there is a match and a remaining subpath then follow it
		if (child != null && subpath != null)
			// Look down further
			child = child.findOrCreateElement(subpath, autocreate);

		// The result is null as soon as any step finds no match, since the recursion stops there.
		return child;
	}

	public Vector getChildren() {
		// Null until the first child is added; callers get the live vector.
		return children;
	}

	public XmlElement getChild(int i) {
		if (children == null) {
			// With no children vector every index throws, carrying the index asked for; otherwise
			// elementAt checks the bounds.
			throw new ArrayIndexOutOfBoundsException(i);
		} else {
			return (XmlElement) children.elementAt(i);
		}
	}

	public Vector selectElements(String s) throws ExSyntaxError {
		return ParsedPath.parse(trimSlashes(s)).selectElements(this);
	}

	public NamedValue getAttribute(String s) {
		if (attributes == null)
			return null;

		// Names with ':' are compared with full names and others with local names, ignoring case
		// in both; the first match in insertion order wins.
		int i = (s.indexOf(':') == -1) ? 0 : 1;
		for (Iterator j = attributes.iterator(); j.hasNext();) {
			NamedValue b = (NamedValue) j.next();
			if (i != 0) {
				if (b.getFullName().equalsIgnoreCase(s))
					return b;
			} else if (b.getName().equalsIgnoreCase(s))
				return b;
		}
		return null;
	}

	public Vector getAttributes() {
		// Null until the first attribute is added; callers get the live vector.
		return attributes;
	}

	public void addChild(XmlElement c) {
		if (c == null)
			return;

		if (children == null)
			children = new Vector(4);
		children.add(c);
		c.setParent(this);
	}

	public void addChildren(XmlElement c) {
		if (c == null)
			return;

		// Each of c's children is added here and its parent reset to this element, while c's own
		// vector still lists them.
		Collection nodes = c.getChildren();
		if (nodes == null)
			return;

		for (Iterator i = nodes.iterator(); i.hasNext();) {
			addChild((XmlElement) i.next());
		}
	}

	public void addAttribute(NamedValue b) {
		// The first attribute skips the duplicate check; later ones are looked up by full name,
		// ignoring case, so adding 'ID' after 'id' throws IllegalArgumentException.
		if (attributes == null)
			attributes = new Vector(2);
		else if (getAttribute(b.getFullName()) != null)
			throw new IllegalArgumentException("Attribute " + b.getName() + " has already been added to the element "
					+ getName());

		attributes.add(b);
		b.setOwner(this);
	}

	public void removeAttribute(NamedValue b) {
		if (attributes == null)
			return;

		//remove the Attribute from the vector of attributes

		Iterator iterator = attributes.iterator();
		while (iterator.hasNext()) {
			NamedValue current = (NamedValue) iterator.next();
			// Matching uses equals, not identity; only the first equal attribute is removed, and
			// its owner is cleared.
			if (b.equals(current)) {
				iterator.remove();
				current.setOwner(null);
				break;
			}
		} //while
	}

	public boolean removeChild(XmlElement c) {
		if (children == null)
			return false;
		Iterator iterator = children.iterator();
		while (iterator.hasNext()) {
			XmlElement current = (XmlElement) iterator.next();
			if (c == current) { // Compared by identity
				iterator.remove();
				current.setParent(null);
				return true;
			}
		}
		return false;
	}

	public boolean equals(Object obj) {
		// Anything other than an XmlElement, null included, is not equal.
		if (!(obj instanceof XmlElement))
			return false;
		return deepEquals((XmlElement) obj);
	}

	public boolean deepEquals(XmlElement c) {
		// Compares this element's name and attributes, then its formatted value null-safely, then
		// the children by position through childrenMatch.
		if (!sameNameAndAttributes(c))
			return false;
		else if (!StringEscapes.nullSafeEquals(this.getValue(), c.getValue()))
			return false;
		else
			return childrenMatch(c, true);
	}

	public boolean sameNameAndAttributes(XmlElement c) {
		if (!this.getQualifiedName().equalsIgnoreCase(c.getQualifiedName())) {
			return false;
		}
		// Two null vectors count as equal and one null as unequal; an empty vector is not treated
		// like null.
		if (c.getAttributes() == null) {
			if (this.getAttributes() == null)
				return true;
			else
				return false;
		} else if (this.getAttributes() == null)
			return false;
		if (this.getAttributes().size() != c.getAttributes().size())
			return false;
		// Each of c's attributes is looked up here by local name, ignoring case, so order does not
		// matter, but values must be equal case-sensitively.
		for (Iterator i = c.getAttributes().iterator(); i.hasNext();) {
			NamedValue attr = (NamedValue) i.next();
			NamedValue retAttr = this.getAttribute(attr.getName());
			if (retAttr == null)
				return false;
			if (attr.getValue().equals(retAttr.getValue())) {
				continue;
			} else { // return false if any attributes do not match
				return false;
			}
		}
		return true;
	}

	/**
	 * Children are compared by position: names case-insensitively, and their attributes by position
	 * with NamedValue.equals. Values compare null-safely, then the check descends recursively.
	 */
	private boolean childrenMatch(XmlElement c, boolean tryAttributes) {
		if (this.getChildren() == null) {
			if (c.getChildren() == null)
				return true;
			else
				return false;
		} else if (c.getChildren() == null) {
			return false;
		}

		// Unequal counts fail early so the loop below can index both lists with the same i.
		if (this.getChildren().size() != c.getChildren().size())
			return false;

		// Assumes number is same and child elements are ordered the same	
		List childrenThis = this.getChildren();
		List childrenArg = c.getChildren();

		for (int i = 0; i < childrenThis.size(); i++) {
			XmlElement childThis = (XmlElement) childrenThis.get(i);
			XmlElement childArg = (XmlElement) childrenArg.get(i);

			// Handle names
			if (!childThis.getQualifiedName().equalsIgnoreCase(childArg.getQualifiedName()))
				return false;

			// Handle attributes
			if (tryAttributes) {
				List attributesThis = childThis.getAttributes();
				List attributesArg = childArg.getAttributes();
				if (childThis.getAttributes() == null) {
					if (childArg.getAttributes() != null)
						return false;
				} else if (childArg.getAttributes() == null)
					return false;
				else if (attributesThis.size() != attributesArg.size())
					return false;
				else {
					for (int j = 0; j < attributesThis.size(); j++) {
						if (!attributesThis.get(j).equals(attributesArg.get(j)))
							return false;
					} //attributes for a given element	
				}
			}

			// Handle values
			if (!StringEscapes.nullSafeEquals(childThis.getValue(), childArg.getValue())) {
				return false;
			}

			// Handle children
			if (!childThis.childrenMatch(childArg, true))
				return false;
		} //This elements children	

		return true;
	}

	public void setName(String name) {
		// Splits at the first colon: 'ns:item' gives the local name item and the qualified name
		// ns:item; a name without a colon fills both with the whole name.
		int i = name.indexOf(':');
		if (i == -1) {
			localName = name;
			qualifiedName = name;
		} else {
			localName = name.substring(i + 1);
			qualifiedName = name;
		}
	}

	private void setParent(XmlElement parent) {
		this.parent = parent;
	}

	private static String trimSlashes(String str) {
		// Leading slashes are removed one at a time; once a single slash is left, as for '/' or
		// '///', the result is null.
		while (str.startsWith("/")) {
			if (str.length() == 1)
				return null;
			str = str.substring(1);
		}
		// Trailing slashes are then removed, so '//a/b/' becomes a/b.
		while (str.endsWith("/"))
			str = str.substring(0, str.length() - 1);
		return str;
	}

	private static PathStep parseStep(String s) throws XmlDoc.ExInvalidPathSyntax {
		PathStep step = new PathStep();
		step.name = s;
		// Only the first '[' starts a test, and the step must end with ']': 'item[2]' gives the
		// name item and index 2, and 'item[@id='x']' gives an attribute test.
		int i = step.name.indexOf("[");
		if (i != -1) {
			step.hasPredicate = true;
			if (!step.name.endsWith("]"))
				throw new XmlDoc.ExInvalidPathSyntax(s, "missing closing ]");
			String predicate = step.name.substring(i + 1, step.name.length() - 1);
			step.name = step.name.substring(0, i);
			if (!predicate.startsWith("@")) {
				// Look for a integer
				boolean allDigits = true;
				for (int j = 0; j < predicate.length(); j++) {
					if (!Character.isDigit(predicate.charAt(j))) {
						allDigits = false;
						break;
					}
				}
				if (allDigits) {
					step.index = Integer.parseInt(predicate);
				} else {
					// Assume the predicate is a child element
					parseAttrPredicate(step, predicate);
					// parseAttrPredicate fills attrName, so it is moved to childName:
					// 'item[key='v']' ends with childName key and attrValue v, and a '.' name
					// tests the element's own value.
					step.childName = step.attrName;
					step.attrName = null;
				}
			} else {
				parseAttrPredicate(step, predicate.substring(1));
			}
		}

		// Checked after the test is cut off, so only a colon in the element name sets namespaced.
		if (step.name.indexOf(':') != -1)
			step.namespaced = true;
		return step;
	}

	private static void parseAttrPredicate(PathStep step, String s) throws XmlDoc.ExInvalidPathSyntax {
		// Splits at the first '=': the name is what comes before it, and the value must start and
		// end with a single quote, which is stripped from values longer than two characters.
		int i = s.indexOf('=');
		if (i == -1)
			throw new XmlDoc.ExInvalidPathSyntax(s, "missing equality (=). Expected name='value'");
		step.attrName = s.substring(0, i);
		step.attrValue = s.substring(i + 1);
		if ((!step.attrValue.startsWith("'")) || (!step.attrValue.endsWith("'")))
			throw new XmlDoc.ExInvalidPathSyntax(s, "value is not quoted. Expected name='value'");
		if (step.attrValue.length() > 2)
			step.attrValue = step.attrValue.substring(1, step.attrValue.length() - 1);
	}

	private XmlElement firstMatch(PathStep step) {
		// matchChildren stops after one match; children must not be null, which the caller checks
		// first.
		Vector v = matchChildren(step, 1);
		if (v == null)
			return null;
		else
			return (XmlElement) v.get(0);
	}

	/**
	 * Collects at most max matching children. Names compare case-insensitively, and by qualified
	 * name only when the step has a prefix.
	 */
	private Vector matchChildren(PathStep step, int max) {
		Vector v = null;
		// A step with no name but an index picks that child position directly; an index past the
		// end gives null.
		if (step.name == null && step.index != -1) {
			// The name was omitted but an index was given
			if (step.index < children.size()) {
				v = new Vector(1);
				v.add(children.get(step.index));
			}
			return v;
		}
		int j = 0;
		for (int k = 0; k < children.size(); k++) {
			XmlElement c = (XmlElement) children.get(k);
			boolean nameMatches;
			if (step.namespaced)
				nameMatches = c.getQualifiedName().equalsIgnoreCase(step.name);
			else
				nameMatches = c.getName().equalsIgnoreCase(step.name);
			if (nameMatches) {
				// Check this element for potential matches
				boolean matches = false;
				// Tests run only on children whose name matches; an attribute test compares the
				// value exactly, and a child test looks for any child with that local name,
				// ignoring case, whose value equals the text.
				if (step.attrName != null) {
					// Look for a match based on an attribute
					NamedValue b = c.getAttribute(step.attrName);
					if (b != null && //
							(step.attrValue == null || b.getValue().equals(step.attrValue)))
						matches = true;
				} else if (step.childName != null) {
					// Look for a match based on a child element
					if (step.childName.equals(".")) {
						// The current elements value is considered
						if (step.attrValue == null)
							matches = true;
						else if (c.getValue() != null) {
							// There is a value so compare against the element's value 
							if (c.getValue().equals(step.attrValue))
								matches = true;
						}
					} else {
						Vector children = c.getChildren();
						if (children != null) {
							for (int subKeyIdx = 0; subKeyIdx < children.size(); subKeyIdx++) {
								XmlElement subkey = (XmlElement) children.get(subKeyIdx);
								if (subkey.getName().equalsIgnoreCase(step.childName)) {
									if (step.attrValue == null) {
										matches = true;
									} else if (subkey.getValue() != null) {
										if (subkey.getValue().equals(step.attrValue)) {
											matches = true;
										}
									}
								}
							}
						}
					} //else
				} else if (step.index != -1) {
					// j counts only name-matching children, so 'item[1]' picks the second item
					// child even when other children sit between them.
					matches = step.index == j++;
				} else {
					matches = true;
				}
				// Check for a match
				if (matches) {
					// Add the element to our list of matches
					if (v == null) {
						// Limits up to 16 get a vector of exactly that size; larger limits use the
						// default capacity.
						if (max <= 16) {
							v = new Vector(max);
						} else {
							v = new Vector();
						}
					}
					v.add(c);
					// If enough matches have been found then return
					if (v.size() >= max)
						return v;
				}
			}
		}
		return v;
	}

	// Rethrows any throwable without declaring it
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	/**
	 * Part after the first colon, or the whole name when there is none.
	 */
	private String localName;

	private String qualifiedName;

	/**
	 * Package-private so ElementFrame can store the collected text directly.
	 */
	Object value; // Element value, if any
	
	/**
	 * Set by addChild and cleared by removeChild.
	 */
	private XmlElement parent;

	/**
	 * Created by the first addChild or when findOrCreateElement creates a child; many methods
	 * check it for null.
	 */
	private Vector children = null;

	private Vector attributes = null;

	/**
	 * Both constructors set it false, and only hasText reads it.
	 */
	private boolean textFlag;

}
