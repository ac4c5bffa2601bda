package app.client;

import java.io.File;
import java.util.List;

/**
 * Interface for matching XML elements and storing them with their files.
 */

public interface ElementMatcher {

	/**
	 * Retrieves whether the specified element should be processed by this matcher.
	 *
	 * @param value The element to check.
	 * @return Whether the element is of a type which the matcher should process.
	 */
	public boolean accepts(XmlElement value);

	/**
	 * Stores an element for a given file.
	 *
	 * @param xml  The element to store.
	 * @param path The file belonging to the element.
	 */
	public void store(XmlElement xml, File path);

	/**
	 * Retrieves the list of stored entries.
	 *
	 * @return A list of entries.
	 */
	public List getEntries();

	/**
	 * Retrieves whether there are any pending entries requiring processing.
	 *
	 * @return Whether there are pending entries.
	 */
	public boolean hasPending();
}
