package app.client;

import java.io.InputStream;

/**
 * A reply that is not in records: the whole stream is its one record.
 */
public class StreamReplyReader extends ReplyReader {

    private InputStream input;

    public StreamReplyReader(InputStream input) {
        this.input = input;
    }

    @Override
    public boolean hasMoreRecords() {
        return this.input != null;
    }

    @Override
    public PositionedInputStream nextRecord() {
        PositionedInputStream record = new DelegatingInputStream(this.input);
        this.input = null;
        return record;
    }
}
