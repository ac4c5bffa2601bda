package app.client;

import java.io.File;

/**
 * Interface for use in obtaining files from the filesystem hierarchy, as a
 * cursor.
 *
 */
public interface ConstructSource {
	/**
	 * Checks whether there are any further files which can be retrieved from the
	 * source.
	 *
	 * @return Whether the source has more files.
	 */
	public boolean hasNext();

	/**
	 * Retrieves the next file in the sequence represented by the cursor. A null
	 * return indicates that there are no further files.
	 *
	 * @return The next file in the sequence represented by the cursor, or null if
	 *         there are no further files.
	 */
	public File next();

	/**
	 * Retrieves a file relative to the current position of the cursor.
	 *
	 * @param offset The offset ahead of the current cursor position at which to
	 *               retrieve a file.
	 * @return The file at the given offset relative to the current position, or
	 *         null if no file exists at that position.
	 */
	public File fileAt(int offset);

	/**
	 * Passes over the next file without consuming it.
	 */
	public void skip();
}
