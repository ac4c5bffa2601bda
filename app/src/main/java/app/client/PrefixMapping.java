package app.client;

/**
 * For internal use only.
 */
class PrefixMapping {

	/**
	 * Null for the default namespace, which gives a plain xmlns attribute.
	 */
	public String prefix;

	public String uri;

}
