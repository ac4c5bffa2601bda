package app.client;

import java.io.IOException;

/**
 * Data sent with a service call, with its MIME type and file extension when known.
 */
public class Attachment {

    private String mimeType;
    private PositionedInputStream data;
    private String extension;

    public Attachment(String mimeType, PositionedInputStream data, String extension) {
        this.mimeType = mimeType;
        this.data = data;
        this.extension = extension;
    }

    public String getMimeType() {
        return this.mimeType;
    }

    public PositionedInputStream getData() {
        return this.data;
    }

    public String getExtension() {
        return this.extension;
    }

    /**
     * The bytes still to be sent.
     */
    public long getSize() {
        return this.data.remaining();
    }

    public void close() throws IOException {
        this.data.close();
    }
}
