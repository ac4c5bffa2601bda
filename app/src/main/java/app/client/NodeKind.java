package app.client;

/**
 * How a mapped value is written to an XML element.
 */

public enum NodeKind {
	/**
	 * The value is added as a new child element.
	 */
	ELEMENT,

	/**
	 * The value is set as the value of the element.
	 */
	VALUE;

	/**
	 * Callers get their own array and may modify it without affecting the enum.
	 */
	public static NodeKind[] copyValues() {
		return values().clone();
	}
}
