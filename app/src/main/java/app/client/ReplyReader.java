package app.client;

import arc.message.DimeRecord;

import java.io.IOException;

/**
 * The records of one reply from the server: the reply XML first, then each output. isLast tells
 * whether the server closes the connection after this reply.
 */
public abstract class ReplyReader {

    private boolean closeConnection = false;

    public abstract boolean hasMoreRecords();

    /**
     * The next record. The record before it is skipped to its end first.
     */
    public abstract PositionedInputStream nextRecord() throws DimeRecord.ExInvalidDIMEFormat, IOException;

    public void setCloseConnection(boolean closeConnection) {
        this.closeConnection = closeConnection;
    }

    public boolean isLast() {
        return this.closeConnection;
    }
}
