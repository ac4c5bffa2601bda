package app.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * ConstructSource implementation which returns the files of a directory in
 * sorted order.
 */

public class SortedFileCursor implements ConstructSource, Cloneable {

    private int position = 0;
    private File[] files = null;

    /**
     * Holds indexes into files (boxed Integers), not File objects. contains(i) therefore compares
     * by index.
     */
    private List consumed = null;

    public SortedFileCursor(File directory) {
        this.files = directory.listFiles();
        this.consumed = new ArrayList();

        // The order comes from FileComparator, which is handed this cursor.
        Arrays.sort(this.files, 0, this.files.length, new FileComparator(this));
    }

    /**
     * Relative to position, which next() has already moved past the last file returned. Example:
     * position 2, offset 1 gives files[3].
     */
    public File fileAt(int offset) {
        int index = this.position + offset;
        if (index < this.files.length) {
            return this.files[index];
        }
        return null;
    }

    public boolean hasNext() {
        for (int i = this.position; i < this.files.length; i++) {
            if (this.consumed.contains(i) == false) {
                return true;
            }
        }
        return false;
    }

    /*
     * Retrieves the next file in the sequence, skipping files which have
     * already been consumed.
     */
    public File next() {
        while (this.position < this.files.length) {
            // position moves past consumed files as well, so next() never returns them.
            File next = this.files[this.position++];
            if (isConsumed(next) == false) {
                return next;
            }
        }
        return null;
    }

    /**
     * Retrieves whether a specified file has been consumed (such that it
     * should be skipped when next() is called).
     * 
     * @param file The file whose consumed state is being checked.
     * @return Whether the file has been consumed.
     */
    public boolean isConsumed(File file) {
        // Find the position of this file in this source.
        for (int i = 0; i < this.files.length; i++) {
            if (this.files[i].equals(file)) {
                if (this.consumed.contains(i)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * A shallow Object.clone. The copy keeps its own position but shares the files array and the
     * consumed list.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }

    public void skip() {
        next();
    }
}
