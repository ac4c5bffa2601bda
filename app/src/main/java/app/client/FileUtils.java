/*
 * Empties a directory tree recursively, with optional per-entry callbacks, and extracts a
 * filename's extension.
 */
package app.client;

import java.io.File;

public class FileUtils {
    /**
     * Deletes everything inside dir, but keeps dir itself. No listener is notified.
     */
    public static boolean deleteContents(File dir) {
        return deleteContents(dir, null);
    }

    public static boolean deleteContents(File dir, DeleteListener listener) {
        // listFiles gives null for a plain file, so recursing into a file returns true and the
        // caller then deletes it.
        File[] children = dir.listFiles();
        if (children!=null) {
            for (int i=0; i<children.length; i++) {
                // Each child is emptied before it is deleted, and the first failure anywhere
                // aborts the whole walk, leaving later entries in place.
                if (!deleteContents(children[i], listener)) return false;
                else {
                    long fileLength = listener==null ?-1 :children[i].length();
                    if (children[i].delete()) {
                        if (listener!=null) listener.onDeleted(children[i], fileLength);
                    }
                    else {
                        if (listener!=null) listener.onDeleteFailed(children[i]);
                        return false;
                    }
                }
            }
        }
        return true;
    }

    public static String getExtension(String filename) {
        if (filename==null) return null;
        else {
            int dot = filename.lastIndexOf('.');
            if (dot==-1) return null;
            else {
                String extension = filename.substring(dot+1);
                // This is the text after the last dot: "a.tar.gz" gives "gz", while "a." and "a"
                // both give null.
                return extension.length()==0 ?null :extension;
            }
        }
    }
}
