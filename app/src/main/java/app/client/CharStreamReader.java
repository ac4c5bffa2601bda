package app.client;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;

/**
 * Reads characters one at a time, keeping the line and column of the last one read. backup()
 * makes the next read return that character again.
 */
public class CharStreamReader {
    private Reader input;
    private int nextLine;
    private int nextColumn;
    private int last;
    private int line;
    private int column;
    private boolean backedUp;

    public CharStreamReader(Reader input, int line, int column) {
        reinit(input, line, column);
    }

    public void reinit(Reader input, int line, int column) {
        this.input = input;
        nextLine = line;
        nextColumn = column;
        backedUp = false;
    }

    /**
     * Returns -1 at the end of the input.
     */
    public int read() {
        if (backedUp) {
            backedUp = false;
            return last;
        }
        try {
            last = input.read();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        line = nextLine;
        column = nextColumn;
        if (last == '\n') {
            nextLine++;
            nextColumn = 1;
        } else {
            nextColumn++;
        }
        return last;
    }

    public void backup() {
        backedUp = true;
    }

    public int getLine() {
        return line;
    }

    public int getColumn() {
        return column;
    }
}
