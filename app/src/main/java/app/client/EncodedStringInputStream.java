/*
 * Serves the bytes of a string from an in-memory array and a read index. The string is encoded
 * once, in the constructor, with the named charset, and remaining() and length() come straight
 * from that index and the array size.
 */
package app.client;

import java.io.UnsupportedEncodingException;

/**
 *
 * An InputStream over the bytes of a String encoded with the given charset.
 *
 */
public class EncodedStringInputStream extends PositionedInputStream {

    public EncodedStringInputStream(String source, String charsetName)
        throws UnsupportedEncodingException {
        data = source.getBytes(charsetName);
        position= 0 ;
    }

    public int read(byte[] dest, int off, int len) {
        int remaining = data.length - position;
        // A request past the end is cut to what is left: with 5 bytes left, asking for 8 copies 5.
        // Once nothing is left, a positive request returns -1.
        if (len > remaining) {
            if (remaining == 0) {
                return -1;
            }
            else {
                len = remaining;
            }
        }
        System.arraycopy(data, position, dest, off, len);
        position += len;
        return len;
    }

    public int read() {
        if (position == data.length) {
            return -1;
        }
        // Masking with 0xff gives 0 to 255, so a stored byte of -1 is not mistaken for end of
        // stream.
        return data[position++] & 0xff;
    }

    public long remaining() {
        return data.length - position ;
    }

    public long length() {
        return data.length ;
    }

    private byte [] data;
    private int position ;
}
