package app.client;

import java.io.File;
import java.io.IOException;

/**
 * Extracts the entries of an archive to a directory.
 */

public class ArchiveExtractor {

    /**
     * Extracts all of an archive to the specified directory.
     *
     * @param s The source of archive entries to extract.
     * @param directory The directory into which to extract it.
     * @param includeRoot Whether to keep the first path element of each entry
     *            name.
     * @param overwrite Whether to overwrite existing files.
     * @param readonly Whether to mark extracted files as readonly.
     * @param rl The listener to report progress to, or null.
     * @return The number of files extracted.
     */
    public static long extractAll(ValueSource s, File directory, boolean includeRoot, boolean overwrite, boolean readonly, ProgressListener rl) throws IOException {

        long written = 0;

        Value entry = s.get();
        while (entry != null) {
        	// Directory entries are skipped. Directories are created only as parents of files, so
        	// empty directories are not reproduced.
        	if (entry.isDirectory() == false) {
        		String name = entry.getPath();
        		if (includeRoot == false) {
        			// Drops the first path segment, so "top/sub/a.txt" becomes "sub/a.txt". A name
        			// without '/' is kept whole.
        			int index = name.indexOf('/');
        			if (index != -1) name = name.substring(index + 1);
        		}

        		File target = new File(directory, name);
        		// Canonical paths are compared, so "../" entries or links that resolve outside the
        		// directory stop the whole extraction.
        		if (isWithin(directory, target) == false) {
        			throw new IOException("Archive entry is outside the target directory: " + entry.getPath());
        		}
        		File parent = target.getParentFile();
        		if (parent != null) {
        			parent.mkdirs();
        		}

        		// With overwrite off, an existing file is not replaced. Its entry is still read
        		// through and discarded, so progress advances.
        		boolean write = true;
        		if (target.exists()) {
        			if (overwrite) {
        				target.delete();
        			} else {
        				write = false;
        			}
        		}

        		PositionedInputStream stream = entry.openStream();
        		if (rl != null) {
        			stream = new ProgressInputStream(new ProgressForwarder(rl), stream, true);
        		}
            
        		if (write) {
        			StreamCopier.copyToFile(stream, target);
        			written++;
        		} else {
        			StreamCopier.copy(stream, new CountingNullOutputStream());
        		}
            
        		// Also applied to existing files that were skipped.
        		if (readonly) target.setReadOnly();
            
        		if (rl != null) {
        			rl.complete();
        		}
        	}

        	entry = s.get();
        }
        
		// Counts only files actually written. Skipped files and directories are not counted.
		return written;
	}

    private static boolean isWithin(File directory, File target) throws IOException {
        // A null directory resolves to the current working directory.
        String base = (directory == null ? new File("") : directory).getCanonicalPath();
        String path = target.getCanonicalPath();
        // The trailing separator stops "/out" from accepting "/out2/x". It also rejects the
        // directory itself as a target.
        if (base.endsWith(File.separator) == false) {
            base = base + File.separator;
        }
        return path.startsWith(base);
    }
}
