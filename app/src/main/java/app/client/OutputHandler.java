package app.client;

import java.io.IOException;

/**
 * Takes the outputs of a service call: the call asks for getMaxOutputs() of them, and each comes
 * in turn, counted from 0, as a stream whose getName() is its MIME type.
 */
public interface OutputHandler {

    int getMaxOutputs();

    void output(int index, PositionedInputStream data) throws IOException;
}
