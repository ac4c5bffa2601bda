/*
 * Copies bytes from an input stream to an output stream, either an exact count or until the source
 * runs dry, using byte buffers pooled by size. Every public copy funnels into copyStream, where a
 * length of -1 means unbounded. The PositionedInputStream overloads take the length from
 * remaining(). A source that is a StreamWriter, or a sink that is a StreamReader, takes over the
 * whole transfer, and the length is ignored. copyToFile deletes the target when the copy fails.
 */
package app.client;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.LinkedList;
import java.util.List;

public class StreamCopier {

    public static void copy(InputStream in, OutputStream out, long len)
        throws IOException {
        copyStream(in,out,len);
    }

    public static void copy(PositionedInputStream in, OutputStream out)
        throws IOException {
        copyStream(in, out, in.remaining());
    }

    public static void copy(InputStream in, OutputStream out) throws IOException {
        copyStream(in,out,-1);
    }

    public static void copy(PositionedInputStream in, OutputStream out, long len)
        throws IOException {
        copyStream(in,out,len);
    }

    public static void copyToFile(PositionedInputStream in, File target) throws IOException {
        copyToFile(in, target, in.remaining());
    }

    public static void copyToFile(PositionedInputStream in, File target, long len)
        throws IOException {
        FileOutputStream out = new FileOutputStream(target);
        try {
            copyStream(in,out,len);
        }
        catch (Throwable e) {
            // On failure the stream is closed and nulled first, so the finally block does not
            // close it again; then the partial target file is deleted and the error rethrown.
            out.close();
            out = null;
            target.delete();
            throw e;
        }
        finally {
            if (out != null) {
                out.close();
                out = null;
            }
        }
    }

    private static void copyStream(InputStream source, OutputStream sink, long length)
        throws IOException {
        // Zero returns before the StreamWriter and StreamReader shortcuts, so nothing is written
        // at all.
        if (length == 0) {
            return ;
        }

        if (source instanceof StreamWriter) {
            ((StreamWriter)source).writeTo(sink);
            return ;
        }

        if (sink instanceof StreamReader) {
            ((StreamReader)sink).readFrom(source);
            return ;
        }

        boolean readAsMuchAsPossible = false;
        // For a known length, the pool hands back the largest size not above it: 100,000 bytes
        // gets a 65,536-byte buffer and 5,000 gets 1024. An unbounded copy asks with 512, finds no
        // size that fits, and gets the smallest, 1024.
        long bufferSize = length;
        if (length == -1) {
            bufferSize = 512;
            readAsMuchAsPossible = true;
        }
        byte[] buf = borrowBuffer(bufferSize);
        try {
            if (!readAsMuchAsPossible) { // If we were given a length
                while (length > 0) {
                    long count = length;
                    if (count > buf.length) {
                        count = buf.length;
                    }
                    int byteCount = (int) count;
                    // This loop keeps reading until the chunk's byteCount is filled, since a read
                    // may return fewer bytes than asked.
                    while (byteCount > 0) {
                        int val = source.read(buf,0,byteCount);
                        if (val > 0) {
                            byteCount -= val;
                            sink.write(buf,0,val);
                        }
                        else {
                            // The stream ended before the given length was copied.
                            throw new EOFException();
                        }
                    }
                    length -= count;
                }
                return;
            }
            long progCount = 0 ;
            while (true) {
                int inCount = buf.length;
                long chunkStart = progCount;
                while (inCount > 0) {
                    int val = source.read(buf,0,inCount);
                    if (val > 0) {
                        sink.write(buf,0,val);
                        inCount -= val;
                        progCount += val;
                    }
                    else if (source.available() == 0) {
                        // No more data producible by source, call it done
                        return;
                    }
                    else if (progCount != chunkStart) {
                        // Data was copied in this chunk before the source stalled
                        return;
                    }
                    else {
                        // Data still pending, but nothing could be read
                        throw new EOFException();
                    }
                }
            }
        }
        catch (Exception ie) {
            // Every exception, including the EOFException thrown above, leaves wrapped in a new
            // IOException, with the original as its cause.
            throw new IOException(ie);
        }
        finally {
            // The buffer goes back to its pool on every path, including failures.
            returnBuffer(buf);
        }
    }

    /**
     * The sizes must stay in descending order, because borrowBuffer takes the first size that is
     * not above the request.
     */
    public static int[] bufferSizes = new int[]{1024*128, 1024*64, 1024*16, 1024};
    private static synchronized byte[] borrowBuffer(long max) {
        int bufIdx = 0;

        do {
            if (max >= bufferSizes[bufIdx]) {
                break;
            }
        }
        while (++bufIdx < bufferSizes.length);

        if (bufIdx == bufferSizes.length) {
            bufIdx = bufferSizes.length - 1;
        }

        int bufSize = bufferSizes[bufIdx];
        List<byte[]> bufferList = buffersBySize[bufIdx];
        // Lists are created lazily for each size, and a new array is allocated only when that list
        // is empty. The caller owns the array until it is passed to returnBuffer.
        if (bufferList == null) {
            bufferList = new LinkedList<byte[]>();
            buffersBySize[bufIdx] = bufferList;
        }
        if (bufferList.size() == 0) {
            bufferList.add(new byte[bufSize]);
        }
        return bufferList.remove(0);
    }

    private static synchronized void returnBuffer(byte[] buf) {
        int bufIdx = 0;
        do {
            if (buf.length == bufferSizes[bufIdx]) {
                break;
            }
        } while (++bufIdx < bufferSizes.length);

        // The array length selects the list. Arrays that came from borrowBuffer always find a list
        // that already exists.
        buffersBySize[bufIdx].add(buf);
    }

    private static List<byte[]>[] buffersBySize = new List[bufferSizes.length];
}
