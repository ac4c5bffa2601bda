/*
 * Builds and sends one service call over a private duplicate of a connection. Small calls go
 * straight to executeServiceCall. Background calls, or calls with inputs or a large upload while
 * chunkLimit exceeds 1, first stream each input to the server under a ticket and then send a
 * service.execute request naming those tickets. invoke can run once, since it disconnects and
 * drops the duplicate connection; close does the same otherwise. Static stacks keep idle chunk
 * workers and 64 KiB buffers for reuse across all requests.
 */
package arc.mf.client;

import app.client.Attachment;
import app.client.BaseWriter;
import app.client.ChunkWorker;
import app.client.IdentitySettings;
import app.client.OutputHandler;
import app.client.PositionedInputStream;
import app.client.ServerConnection;
import app.client.ServerHandle;
import app.client.ServerOutputStream;
import app.client.StreamCopier;
import app.client.TraversalListener;
import app.client.WriteChunk;
import app.client.XmlElement;
import app.client.XmlStringWriter;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Stack;

public class ServiceRequest {
    private ServerConnection connection;
    private ServerHandle source;
    private String serviceName;
    private String extra;
    /**
     * Streams for the inputs added so far; only the first inputCount slots are filled.
     */
    private ServerOutputStream[] inputs;
    private int inputCount;
    private IdentitySettings background;
    /**
     * Caps the number of 64 KiB buckets per input stream; a value of 1 or less also turns off the
     * streamed path for calls that are not background calls.
     */
    private int chunkLimit;
    /**
     * Default cap copied into every new request.
     */
    private static int defaultChunkLimit = 2;
    private static Stack idleWorkers = new Stack();
    private static Stack idleBuffers = new Stack();

    public ServiceRequest(ServerConnection connection, String serviceName, String extra, int maxInputs) throws ServerClient.ExNotConnected, IOException {
        this(connection, null, serviceName, extra, maxInputs);
    }

    public ServiceRequest(ServerConnection connection, ServerHandle source, String serviceName, String extra, int maxInputs) throws ServerClient.ExNotConnected, IOException {
        this(connection, source, serviceName, extra, maxInputs, null);
    }

    public ServiceRequest(ServerConnection connection, ServerHandle source, String serviceName, String extra, int maxInputs, IdentitySettings background) throws ServerClient.ExNotConnected, IOException {
        // The request works on its own duplicate, which close or invoke later disconnects.
        this.connection = connection.duplicate(true);
        this.source = source;
        this.serviceName = serviceName;
        this.extra = extra;
        this.background = background;
        // With maxInputs 0 there is no array until executeWithInputs creates one for uploads.
        this.inputs = maxInputs == 0 ? null : new ServerOutputStream[maxInputs];
        this.inputCount = 0;
        this.chunkLimit = defaultChunkLimit;
    }

    public void close() throws IOException {
        if (this.connection != null) {
            this.connection.disconnectSession(false);
            this.connection = null;
        }
    }

    public boolean isBackground() {
        if (this.background == null) {
            return false;
        }
        return this.background.isEnabled();
    }

    public void setChunkLimit(int chunkLimit) {
        this.chunkLimit = chunkLimit;
    }

    public boolean hasInputs() {
        if (this.inputCount > 0) {
            return true;
        }
        return false;
    }

    /**
     * Creates a server ticket for the input and returns a stream that writes to it. The bucket
     * count is size / 65536 clamped to 1..chunkLimit: 1000 bytes gives 1, and 200000 bytes gives
     * 3, cut to 2 by the default limit. Going past the array length throws, and the error is
     * rethrown unchecked.
     */
    public synchronized OutputStream addInput(String contentType, String extension, String store, long size) {
        try {
            if (this.inputCount == this.inputs.length) {
                throw new Exception("Too many inputs: expected at most: " + this.inputs.length);
            }
            long ticket = this.createTicket(contentType, extension, store);
            long buckets = size / 65536L;
            if (buckets == 0L) {
                buckets = 1L;
            }
            if (buckets > this.chunkLimit) {
                buckets = this.chunkLimit;
            }
            this.inputs[this.inputCount] = new ServerOutputStream(this.connection, this.source, ticket, (int)buckets);
            return this.inputs[this.inputCount++];
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    public XmlElement execute() throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, IOException {
        return this.execute(null, null);
    }

    public XmlElement execute(List uploads, OutputHandler handler) throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, IOException {
        // && binds tighter than ||, so background calls always take the streamed path, and other
        // calls take it only when chunkLimit exceeds 1 and there are added inputs or an upload of
        // at least 128 KiB.
        if (this.isBackground() || this.chunkLimit > 1 && (this.hasInputs() || this.hasLargeInput(uploads))) {
            return this.executeWithInputs(uploads, handler);
        }
        return this.connection.executeServiceCall(this.source, this.serviceName, this.extra, uploads, handler, this.background);
    }

    private boolean hasLargeInput(List uploads) {
        if (uploads == null) {
            return false;
        }
        if (uploads.isEmpty()) {
            return false;
        }
        for (int i = 0; i < uploads.size(); ++i) {
            Attachment attachment = (Attachment)uploads.get(i);
            // 131072 bytes is two 65536-byte buckets; anything smaller is not counted as large.
            if (attachment.getSize() < 131072) continue;
            return true;
        }
        return false;
    }

    private XmlElement executeWithInputs(List uploads, OutputHandler handler) throws IOException {
        int uploadCount = uploads == null ? 0 : uploads.size();
        if (uploadCount > 0) {
            try {
                // Resizes the input array to hold the existing inputs plus one slot per upload,
                // keeping the streams already added.
                if (this.inputCount == 0) {
                    this.inputs = new ServerOutputStream[uploadCount];
                } else {
                    ServerOutputStream[] list = new ServerOutputStream[this.inputCount + uploadCount];
                    System.arraycopy(this.inputs, 0, list, 0, this.inputCount);
                    this.inputs = list;
                }
                for (int i = 0; i < uploads.size(); ++i) {
                    Attachment attachment = (Attachment)uploads.get(i);
                    PositionedInputStream is = attachment.getData();
                    try {
                        TraversalListener listener = this.connection.getProgressListener();
                        if (listener != null) {
                            // The progress listener gets the upload's remaining byte count before
                            // copying, and onLeave runs in finally even if the copy fails.
                            listener.onExit(1, is.remaining());
                        }
                        try {
                            // Each upload becomes a new input with its MIME type and extension and
                            // no store; the stream is closed after copying whether or not the copy
                            // succeeded.
                            OutputStream os = this.addInput(attachment.getMimeType(), attachment.getExtension(), null, is.remaining());
                            try {
                                StreamCopier.copy(is, os);
                            }
                            finally {
                                os.close();
                            }
                        }
                        finally {
                            if (listener != null) {
                                listener.onLeave(1);
                            }
                        }
                    }
                    finally {
                        is.close();
                    }
                }
            }
            finally {
                // Every attachment is closed here, including when an earlier upload failed.
                for (int i = 0; i < uploads.size(); ++i) {
                    Attachment attachment = (Attachment)uploads.get(i);
                    attachment.close();
                }
            }
        }
        // With all inputs written, the request itself is sent through invoke.
        return this.invoke(handler);
    }

    public XmlElement invoke(OutputHandler handler) {
        try {
            if (this.connection == null) {
                // A second invocation fails here, because the finally block below drops the
                // connection after the first.
                throw new Exception("Request has already been executed");
            }
            try {
                XmlElement reply;
                XmlStringWriter writer = new XmlStringWriter();
                // The request is written while handler is still set, so the outputs count reflects
                // it; for background calls the handler is then dropped and the whole reply
                // document is returned instead of reply/response.
                this.writeRequest(writer, handler);
                if (this.isBackground()) {
                    handler = null;
                }
                if (this.isBackground()) {
                    reply = this.connection.executeWithAttachment("service.execute", writer.document(), null, handler);
                } else {
                    XmlElement doc = this.connection.executeWithAttachment("service.execute", writer.document(), null, handler);
                    reply = doc.findElement("reply/response");
                }
                return reply;
            }
            finally {
                // Disconnects and drops the duplicate even on failure, which makes the request
                // single-use.
                this.connection.disconnectSession(false);
                this.connection = null;
            }
        }
        catch (Throwable throwable) {
            throw sneakyThrow(throwable);
        }
    }

    protected void writeRequest(BaseWriter w, OutputHandler handler) throws IOException {
        // Writes the service element with its output count and extra XML, then one input-ticket
        // per added input, closing each stream before its ticket is written, and for background
        // calls the background, description and reply elements.
        String outCount = handler == null ? "0" : String.valueOf(handler.getMaxOutputs());
        w.push("service", new String[]{"name", this.serviceName, "outputs", outCount});
        if (this.extra != null) {
            w.addXml(this.extra);
        }
        w.pop();
        if (this.inputs != null) {
            for (int i = 0; i < this.inputCount; ++i) {
                ServerOutputStream so = this.inputs[i];
                so.close();
                w.add("input-ticket", so.getTicket());
            }
        }
        if (this.isBackground()) {
            w.add("background", new String[]{"retain", String.valueOf(this.background.getValidityHours()), "key", this.background.getKeyAlias()}, true);
            if (this.background.getSubject() != null) {
                w.add("description", this.background.getSubject());
            }
            w.add("reply", "last");
        }
    }

    private long createTicket(String contentType, String extension, String store) throws ServerClient.ExAuthenticationFailure, ServerClient.ExNoLicence, ServerClient.ExNotAuthorized, ServerClient.ExNotConnected, ServerClient.ExServer, ServerClient.ExSessionInvalid, IOException {
        XmlStringWriter writer = new XmlStringWriter();
        if (contentType != null) {
            writer.add("type", contentType);
        }
        if (extension != null) {
            writer.add("ext", extension);
        }
        if (store != null) {
            writer.add("store", store);
        }
        // Returns the ticket number from the server.io.job.create reply; type, ext and store are
        // sent only when given.
        return this.connection.execute("server.io.job.create", writer.document()).selectLong("ticket");
    }

    private static ChunkWorker prepareTask(WriteChunk task) {
        ChunkWorker worker = ServiceRequest.takeWorker();
        worker.setChunk(task);
        return worker;
    }

    /**
     * Reuses an idle worker if there is one, otherwise starts a new thread named "Network I/O"
     * running a fresh worker; returnWorker pushes a worker back for reuse.
     */
    private static synchronized ChunkWorker takeWorker() {
        if (idleWorkers.isEmpty()) {
            ChunkWorker worker = new ChunkWorker();
            new Thread(worker, "Network I/O").start();
            return worker;
        }
        return (ChunkWorker)idleWorkers.pop();
    }

    private static synchronized void recycleWorker(ChunkWorker worker) {
        idleWorkers.push(worker);
    }

    /**
     * New buffers are 65536 bytes; returned buffers are handed out again in last-in, first-out
     * order.
     */
    private static synchronized byte[] takeBuffer() {
        if (idleBuffers.isEmpty()) {
            return new byte[65536];
        }
        return (byte[])idleBuffers.pop();
    }

    private static synchronized void recycleBuffer(byte[] buffer) {
        idleBuffers.push(buffer);
    }

    public static byte[] borrowBuffer() {
        return ServiceRequest.takeBuffer();
    }

    public static void returnBuffer(byte[] buffer) {
        ServiceRequest.recycleBuffer(buffer);
    }

    public static ChunkWorker startTask(WriteChunk task) {
        return ServiceRequest.prepareTask(task);
    }

    public static void returnWorker(ChunkWorker worker) {
        ServiceRequest.recycleWorker(worker);
    }

    /**
     * A failure while an input was sent, reported as an I/O error.
     */
    public static class RequestIOException
    extends IOException {
        public RequestIOException(String message, Throwable cause) {
            super(message, cause);
        }
    }

    // Throws a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
