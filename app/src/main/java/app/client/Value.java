package app.client;

import java.io.IOException;

/**
 * What a ValueSource gives: an entry of an archive, a file or a directory, with its path and, for
 * a file, its content.
 */
public abstract class Value {

    public abstract boolean isDirectory();

    public abstract String getPath();

    public abstract PositionedInputStream openStream() throws IOException;
}
