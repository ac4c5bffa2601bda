package app.client;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads the big-endian lengths of a DIME record header.
 */
public class BinaryIO {

    /**
     * An unsigned 16-bit length.
     */
    public static int readLength(DataInputStream in) throws IOException {
        return in.readUnsignedShort();
    }

    /**
     * An unsigned 32-bit length.
     */
    public static long readDataLength(DataInputStream in) throws IOException {
        return in.readInt() & 0xffffffffL;
    }
}
