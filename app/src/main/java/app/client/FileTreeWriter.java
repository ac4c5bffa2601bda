/*
 * Writes one entry, a file or directory element, through the writer's push, add and pop calls; a
 * directory's children are not listed. Unreadable paths write nothing.
 */
package app.client;

import java.io.File;
import java.io.IOException;

public class FileTreeWriter {

    public static void writeEntries(BaseWriter writer, File file) throws IOException {
        
        if (!file.canRead()) {
            return;
        }
        
        if (file.isDirectory()) {
            String name = file.getName();
            // A root such as "/" has an empty getName, so the path is used as the name instead.
            if (name == null || name.length() == 0) {
                name = file.getPath();
            }
            writeDirectory(writer, file, name, null);
        } else {
            writeFile(writer, file);
        }
    }

    public static void writeDirectory(BaseWriter writer, File dir, String name, String description) throws IOException {
        
        // Each push is matched by the pop at the end; description is added only when one is given.
        writer.push("directory");
        
        writer.add("name", name == null ? dir.getName() : name);

        if (description != null) {
            writer.add("description", description);
        }
        writer.add("path", dir.getAbsolutePath());
        writer.add("mtime", dir.lastModified());
        writer.add("can-write", dir.canWrite());
        writer.pop();
    }

    public static void writeFile(BaseWriter writer, File file) throws IOException {
        writer.push("file");
        writer.add("name", file.getName());
        writer.add("path", file.getAbsolutePath());
        writer.add("size", file.length());
        writer.add("mtime", file.lastModified());
        writer.add("can-write", file.canWrite());
        writer.pop();
    }
}
