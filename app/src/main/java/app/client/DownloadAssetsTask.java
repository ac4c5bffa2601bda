package app.client;

import arc.exception.WrappedException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads the content of assets (asset.get, the content as its output) into a folder: each
 * asset's content becomes a file named after the asset, or, with decompress, an archive's files.
 * Existing files are kept unless overwrite is set.
 */
public class DownloadAssetsTask extends JobTask implements OutputHandler {

    private Collection ids;
    private Collection namespaces;
    private boolean lock;
    private String comment;
    private boolean unzip;
    private File output;
    private boolean replaceExisting;
    private XmlElement asset = null;
    private long files = 0;
    private long skipped = 0;

    /**
     * The server is the applet's (ServerConnection.configure); url is the page's name for it.
     */
    public DownloadAssetsTask(String url, Collection ids, Collection namespaces, boolean lock, String comment,
            boolean unzip, File output, boolean replaceExisting) {
        this.ids = ids;
        this.namespaces = namespaces;
        this.lock = lock;
        this.comment = comment;
        this.unzip = unzip;
        this.output = output;
        this.replaceExisting = replaceExisting;
    }

    @Override
    public String getName() {
        return "download-assets";
    }

    @Override
    protected void perform() throws Throwable {
        if (!this.output.isDirectory()) {
            throw new FileNotFoundException("No such directory: " + this.output.getPath());
        }
        ServerConnection cn = connect();
        try {
            Vector all = new Vector();
            if (this.ids != null) {
                all.addAll(this.ids);
            }
            // A namespace stands for the assets in it, as asset.get lists them.
            for (Iterator it = this.namespaces == null ? null : this.namespaces.iterator(); it != null && it.hasNext();) {
                XmlStringWriter w = new XmlStringWriter();
                w.add("namespace", ((XmlElement) it.next()).getValue());
                Collection found = cn.execute("asset.get", w.document()).selectNodes("asset/@id");
                if (found != null) {
                    all.addAll(found);
                }
            }
            for (Iterator it = all.iterator(); it.hasNext() && !isTerminated();) {
                XmlStringWriter w = new XmlStringWriter();
                w.add("id", ((XmlNode) it.next()).getValue());
                this.asset = cn.execute("asset.get", w.document()).findElement("asset");
                if (!this.unzip && target().exists() && !this.replaceExisting) {
                    tally(0, 1);
                    continue;
                }
                // Only the content's call locks the asset and leaves the comment.
                if (this.lock) {
                    w.add("lock", true);
                }
                if (this.comment != null) {
                    w.add("comment", this.comment);
                }
                cn.executeWithAttachment("asset.get", w.document(), null, this);
            }
        } finally {
            cn.disconnect();
        }
    }

    /**
     * The file of the asset's content: its name, or its id with the content's extension.
     */
    private File target() throws Exception {
        String name = this.asset.selectText("name");
        if (name == null) {
            String ext = this.asset.selectText("content/ext");
            name = this.asset.selectText("@id") + (ext == null ? "" : "." + ext);
        }
        return new File(this.output, name);
    }

    public int getMaxOutputs() {
        return 1;
    }

    /**
     * Archives (zip, or what an import packed) are unpacked with decompress; any other content is
     * written to its file.
     */
    public void output(int index, PositionedInputStream data) throws IOException {
        PositionedInputStream in = new ProgressInputStream(this, data, false);
        try {
            String ext = this.asset.selectText("content/ext");
            if (this.unzip && ("application/arc-archive".equals(data.getName()) || "zip".equals(ext))) {
                ZipSource zip = new ZipSource(in);
                long n = ArchiveExtractor.extractAll(zip, this.output, true, this.replaceExisting, false, null);
                tally(n, zip.files - n);
            } else {
                File target = target();
                if (target.exists() && !this.replaceExisting) {
                    tally(0, 1);
                    return;
                }
                target.delete();
                StreamCopier.copyToFile(in, target);
                tally(1, 0);
            }
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    private synchronized void tally(long written, long kept) {
        this.files += written;
        this.skipped += kept;
    }

    @Override
    protected synchronized void describe(BaseWriter writer) throws IOException {
        writer.add("nb-files", this.files);
        writer.add("nb-skipped", this.skipped);
    }

    /**
     * The entries of a zip archive read from a stream, in turn, and the number of files among them;
     * a read failure is carried out wrapped.
     */
    private static class ZipSource extends ValueSource {

        private ZipInputStream zip;
        private long files = 0;

        ZipSource(InputStream in) {
            this.zip = new ZipInputStream(in);
        }

        public Value get(boolean reload) {
            final ZipEntry entry;
            try {
                entry = this.zip.getNextEntry();
            } catch (IOException e) {
                throw new WrappedException(e);
            }
            if (entry == null) {
                return null;
            }
            if (!entry.isDirectory()) {
                this.files++;
            }
            return new Value() {
                public boolean isDirectory() {
                    return entry.isDirectory();
                }

                public String getPath() {
                    return entry.getName();
                }

                public PositionedInputStream openStream() {
                    return new DelegatingInputStream(ZipSource.this.zip);
                }
            };
        }
    }
}
