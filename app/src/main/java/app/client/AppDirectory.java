/*
 * Holds one process-wide base directory, creating it when set, and tests whether a directory lies
 * anywhere beneath it by walking parent links.
 */
package app.client;

import java.io.File;

public class AppDirectory {

    private static File baseDir;

    public static void setBaseDir(File dir) {
        baseDir = dir;
        baseDir.mkdirs();
    }

    public static File getBaseDir() {
        return baseDir;
    }

    public static boolean isUnderBaseDir(File dir) {
        // The walk starts at the parent, so the base directory itself does not count as under
        // itself.
        return isAncestor(baseDir, dir.getParentFile());
    }

    private static boolean isAncestor(File p, File c) {
        if (c == null) {
            return false;
        }
        if (p.equals(c)) {
            return true;
        }
        return isAncestor(p, c.getParentFile());
    }
}
