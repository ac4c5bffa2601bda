package app.client;

import arc.message.DimeRecord;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A reply sent as DIME records; the record flagged as the message end is the last.
 */
public class DimeReplyReader extends ReplyReader {

    private DataInputStream input;
    private DimeRecord record = null;

    public DimeReplyReader(DataInputStream input) {
        this.input = input;
    }

    @Override
    public boolean hasMoreRecords() {
        return this.record == null || !this.record.isMessageEnd();
    }

    @Override
    public PositionedInputStream nextRecord() throws DimeRecord.ExInvalidDIMEFormat, IOException {
        if (this.record != null) {
            this.record.skipToEnd();
        }
        this.record = new DimeRecord(this.input);
        return this.record;
    }
}
