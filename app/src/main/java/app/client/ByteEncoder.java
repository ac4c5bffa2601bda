/*
 * The fixed-width writers share one loop that emits the highest byte first.
 */
package app.client;

/**
 * Writes big-endian values into a byte array; each put returns the index after the value.
 */
public class ByteEncoder {

    public static int putByte(byte[] buf, int idx, byte value) {
        buf[idx] = value;
        return idx + 1;
    }

    public static int putShort(byte[] buf, int idx, short value) {
        return putBytes(buf, idx, value, 2);
    }

    public static int putInt(byte[] buf, int idx, int value) {
        return putBytes(buf, idx, value, 4);
    }

    public static int putLong(byte[] buf, int idx, long value) {
        return putBytes(buf, idx, value, 8);
    }

    private static int putBytes(byte[] buf, int idx, long value, int count) {
        for (int i = count - 1; i >= 0; i--) {
            // For example, putShort with 0x1234 at index 0 writes 0x12 and then 0x34 and returns
            // 2; a buffer that is too short throws ArrayIndexOutOfBoundsException.
            buf[idx++] = (byte) (value >>> (8 * i));
        }
        return idx;
    }
}
