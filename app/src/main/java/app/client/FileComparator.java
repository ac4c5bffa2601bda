package app.client;

import java.io.File;
import java.util.Comparator;

/**
 * Orders the files of a cursor by name, so a directory is walked in the same order everywhere.
 */
public class FileComparator implements Comparator {

    public FileComparator(ConstructSource source) {
    }

    public int compare(Object o1, Object o2) {
        return ((File) o1).getName().compareTo(((File) o2).getName());
    }
}
