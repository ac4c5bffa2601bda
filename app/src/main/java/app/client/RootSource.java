/*
 * One-shot cursor over a single file: next hands it out once and then clears it. After that,
 * hasNext is false and both next and fileAt return null.
 */
package app.client;

import java.io.File;

/**
 * ConstructSource implementation which accepts input in the form of a single file.
 */

public class RootSource implements ConstructSource, Cloneable {

	private File file;

	public RootSource(File file) {
		this.file = file;
	}

	public boolean hasNext() {
		if (file == null) return false;
		return true;
	}

	public File next() {
		if (file == null) return null;
		File ret = file;
		file = null;
		return ret;
	}

	public File fileAt(int offset) {
		// Only offset 0 can hold a file, since this source never has more than one.
		if (offset == 0) return file;
		return null;
	}

	public Object clone() throws CloneNotSupportedException {
		return super.clone();
	}

	public void skip() {
		next();
	}

}
