/*
 * Rule that matches only when the source's current file is a directory; consuming is inherited
 * from DirectoryRule.
 */
package app.client;

import arc.file.matching.FileSystemCompiler;

import java.io.File;

/**
 * Rule that matches directories.
 *
 */
public class DirectoryOnlyRule extends DirectoryRule {

    public DirectoryOnlyRule(String name) {
        super(name);
    }

    @Override
    public boolean matches(FileSystemCompiler compiler, ConstructSource s) {
        // fileAt(0) looks at the current file without moving the cursor, so a later consume still
        // gets this same file.
        final File file = s.fileAt(0);
        if (file.isDirectory())
            return true;

        return false;
    }
}
