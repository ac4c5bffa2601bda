/*
 * Lists local roots and directory contents by running file.root.list and file.list on the local
 * agent. Returned directory and file elements are turned into DTIDirectory and DTIFile objects and
 * passed to a FileHandler as (start, end, total, files). Errors and empty replies are passed on as
 * process(0, 0, 0, null). enabled() simply mirrors DTI.enabled().
 */
package arc.mf.client.dti;

import arc.mf.client.LocalAgent;
import arc.mf.client.Output;
import arc.mf.client.ResponseHandler;
import arc.mf.client.dti.file.DTIDirectory;
import arc.mf.client.dti.file.DTIFile;
import arc.mf.client.file.FileHandler;
import arc.mf.client.file.LocalFile;
import arc.mf.client.xml.XmlElement;
import arc.mf.client.xml.XmlStringWriter;

import java.util.List;
import java.util.Vector;

public class LocalFileSystem {

    /**
     * Instances come from DTI.fileSystem(), which keeps a single shared one.
     */
    protected LocalFileSystem() {
    }

    public boolean enabled() {
        if (!DTI.enabled()) {
            return false;
        }
        return true;
    }

    /**
     * end is the index of the last root, so three roots give process(0, 2, 3, files).
     */
    public void roots(final FileHandler fh) {
        LocalAgent.execute("file.root.list", new ResponseHandler() {

            @Override
            public void processError(Throwable se) {
                // The handler still gets an empty result before the error is reported.
                fh.process(0, 0, 0, null);
                LocalAgent.handleError("file.root.list", se);
            }

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                List<XmlElement> des = xe.elements("directory");
                if (des == null) {
                    fh.process(0, 0, 0, null);
                    return;
                }
                List<LocalFile> files = new Vector<LocalFile>(des.size());
                for (XmlElement de : des) {
                    files.add(new DTIDirectory(de));
                }
                int end = files.isEmpty() ? 0 : files.size() - 1;
                fh.process(0, end, files.size(), files);
            }
        });
    }

    /**
     * Requests entries from start to end of the given path; the ANY filter sends no type, so both
     * kinds come back.
     */
    public void files(LocalFile.Filter f, String path, final long start, long end,
            final FileHandler fh) {
        XmlStringWriter w = new XmlStringWriter();
        if (f != LocalFile.Filter.ANY) {
            if (f == LocalFile.Filter.DIRECTORIES) {
                w.add("type", "directory");
            } else {
                w.add("type", "file");
            }
        }
        // A span wider than an int is capped; for example, start 0 with end Long.MAX_VALUE asks
        // for Integer.MAX_VALUE entries, and only in that case is sorting asked for directories.
        long size = end - start;
        if (size > Integer.MAX_VALUE) {
            size = Integer.MAX_VALUE;
            if (f == LocalFile.Filter.DIRECTORIES) {
                w.add("sort", true);
            }
        }
        w.add("path", path);
        w.add("idx", start);
        w.add("size", (int) size);
        LocalAgent.execute("file.list", w.document(), new ResponseHandler() {

            @Override
            public void processError(Throwable se) {
                fh.process(0, 0, 0, null);
            }

            @Override
            public void processResponse(XmlElement xe, List<Output> outputs) {
                // Any exception while reading the reply is caught below and reported as an empty
                // result.
                try {
                    XmlElement te = xe.element("task");
                    XmlElement tfe = te.element("files");
                    List<XmlElement> des = tfe.elements("directory");
                    List<XmlElement> fes = tfe.elements("file");
                    if (des == null && fes == null) {
                        fh.process(0, 0, 0, null);
                        return;
                    }
                    // Directories are placed before files in the returned list.
                    int size = des == null ? 0 : des.size();
                    size += fes == null ? 0 : fes.size();
                    List<LocalFile> files = new Vector<LocalFile>(size);
                    if (des != null) {
                        for (XmlElement de : des) {
                            files.add(new DTIDirectory(de));
                        }
                    }
                    if (fes != null) {
                        for (XmlElement fe : fes) {
                            files.add(new DTIFile(fe));
                        }
                    }
                    // end is an absolute index; start 20 with 5 entries gives 24, and total comes
                    // from the task's total value.
                    long end = start + (files.isEmpty() ? 0 : files.size() - 1);
                    long total = te.longValue("total");
                    fh.process(start, end, total, files);
                } catch (Throwable t) {
                    fh.process(0, 0, 0, null);
                    LocalAgent.handleError("file.list", t);
                }
            }
        });
    }

    /**
     * Return the URL for the icon for the given file. Currently always
     * returns null.
     * 
     * @param path
     *            Path name of the file.
     * @param size
     *            Size of the icon in pixels.
     * @return URL of the icon, or null.
     */
    public String iconURL(String path, int size) {
        return null;
    }

}
