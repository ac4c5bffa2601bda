package app.client;

import java.io.File;
import java.io.IOException;

public class FileTreeWriter {

    public static void writeEntries(BaseWriter writer, File dir) throws IOException {
        
        if (!dir.canRead()) {
            return;
        }
        
        if (dir.isDirectory()) {
            String name = dir.getName();
            if (name == null || name.length() == 0) {
                name = dir.getPath();
            }
            writeDirectory(writer, dir, name, null);
        } else {
            writeFile(writer, dir);
        }
    }

    public static void writeDirectory(BaseWriter writer, File dir, String name, String description) throws IOException {
        
        writer.push("directory");
        
        String dirName = name == null ? dir.getName() : name;
        writer.add("name", dirName);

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
