/*
 * Runs as a job. perform first checks that every path is a local file and sums their lengths, then
 * opens a connection and sends one service request. The request's single input is either the lone
 * file or a zip built on the fly from all the files. Bytes pass through ProgressInputStream as
 * they are read, which reports the job's progress. The id in the reply is kept, and describe
 * reports it once the call has succeeded.
 */
package app.client;

import arc.mf.client.ServiceRequest;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Vector;

/**
 * Creates an asset (asset.create, when no id is given) or sets one (asset.set): its namespace,
 * name, acl, meta, geoshape and related assets, and as its content the file given, or a zip
 * archive of the files when there are several.
 */
public class AssetSubmitTask extends JobTask {

    private long id;
    private String namespace;
    private String name;
    private String pcid;
    private XmlElement geoshape;
    private Vector acl;
    private XmlElement meta;
    private boolean replaceAllMeta;
    private long onlyIfTime;
    private XmlElement related;
    private Vector pathNames;
    /**
     * Stays -1 until a reply has been read, so describe reports nothing before then.
     */
    private long assetId = -1;

    public AssetSubmitTask(String url, long id, String namespace, String name, String pcid, XmlElement geoshape,
            Vector acl, XmlElement meta, boolean replaceAllMeta, long onlyIfTime, XmlElement related, Vector pathNames) {
        this.id = id;
        this.namespace = namespace;
        this.name = name;
        this.pcid = pcid;
        this.geoshape = geoshape;
        this.acl = acl;
        this.meta = meta;
        this.replaceAllMeta = replaceAllMeta;
        this.onlyIfTime = onlyIfTime;
        this.related = related;
        this.pathNames = pathNames;
    }

    @Override
    public String getName() {
        // A negative id means no existing asset is named, so the task creates one.
        return this.id < 0 ? "create-asset" : "modify-asset";
    }

    @Override
    protected void perform() throws Throwable {
        // Every file is checked before connecting, so a missing one fails the job before any
        // request starts; the summed length is what addInput is given as the input's size.
        File[] files = new File[this.pathNames.size()];
        long size = 0;
        for (int i = 0; i < files.length; i++) {
            files[i] = new File((String) this.pathNames.get(i));
            if (!files[i].isFile()) {
                throw new FileNotFoundException("No such file: " + files[i].getPath());
            }
            size += files[i].length();
        }
        ServerConnection cn = connect();
        try {
            // The arguments XML is built in full before any content is written.
            ServiceRequest request = new ServiceRequest(cn, this.id < 0 ? "asset.create" : "asset.set", arguments(), 1);
            try {
                // Two or more files go as one zip. A single file goes as is, with no MIME type,
                // typed only by the extension FileUtils.getExtension gives for its name.
                boolean archive = files.length > 1;
                OutputStream out = request.addInput(archive ? "application/arc-archive" : null,
                        archive ? "zip" : FileUtils.getExtension(files[0].getName()), null, size);
                try {
                    if (archive) {
                        // With false, ending the archive leaves out open; the finally below closes
                        // it.
                        ArchiveEntryWriter writer = ArchiveCreator.create(out, ArchiveCreator.ZIP, false);
                        for (int i = 0; i < files.length; i++) {
                            PositionedInputStream in = new RandomAccessFileStream(files[i]);
                            try {
                                // Each entry takes the file's bare name, with no directory part.
                                writer.add(null, files[i].getName(), new ProgressInputStream(this, in, false));
                            } finally {
                                // Each file is closed as soon as its entry is written, so only one
                                // file is open at a time.
                                in.close();
                            }
                        }
                        writer.close();
                    } else {
                        PositionedInputStream in = new RandomAccessFileStream(files[0]);
                        try {
                            StreamCopier.copy(new ProgressInputStream(this, in, false), out);
                        } finally {
                            in.close();
                        }
                    }
                } finally {
                    // The input is closed before execute in every case, including when writing it
                    // fails.
                    out.close();
                }
                XmlElement reply = request.execute();
                // Guarded with the same lock as describe, because a long field is not written
                // atomically and a report must not see half of it.
                synchronized (this) {
                    this.assetId = reply.selectLong("id");
                }
            } finally {
                // The request is released before the connection, in reverse order of opening, even
                // when sending fails.
                request.close();
            }
        } finally {
            cn.disconnect();
        }
    }

    /**
     * The asset's fields under the names the page gives them; a new asset's namespace is made when
     * missing.
     */
    private String arguments() throws IOException {
        XmlStringWriter w = new XmlStringWriter();
        // A new asset gets namespace with create="true"; an existing one is selected by id, and
        // its namespace is sent plainly.
        if (this.id < 0) {
            if (this.namespace != null) {
                w.add("namespace", new String[] { "create", "true" }, this.namespace);
            }
        } else {
            w.add("id", this.id);
            if (this.namespace != null) {
                w.add("namespace", this.namespace);
            }
        }
        if (this.name != null) {
            w.add("name", this.name);
        }
        if (this.pcid != null) {
            w.add("pcid", this.pcid);
        }
        // A null acl adds nothing; each entry is written as a whole element.
        for (int i = 0; this.acl != null && i < this.acl.size(); i++) {
            w.add((XmlElement) this.acl.get(i));
        }
        if (this.meta != null) {
            w.add(this.meta);
        }
        // Written as true, with an only-if-time attribute only when onlyIfTime is positive; for
        // example, 0 gives the bare element.
        if (this.replaceAllMeta) {
            w.add("replace-all-meta",
                    this.onlyIfTime > 0 ? new String[] { "only-if-time", String.valueOf(this.onlyIfTime) } : null, true);
        }
        if (this.geoshape != null) {
            w.add(this.geoshape);
        }
        if (this.related != null) {
            w.add(this.related);
        }
        return w.document();
    }

    @Override
    protected synchronized void describe(BaseWriter writer) throws IOException {
        // Nothing is reported until perform has stored the reply's id.
        if (this.assetId >= 0) {
            writer.add("id", this.assetId);
        }
    }
}
