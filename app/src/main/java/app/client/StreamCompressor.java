package app.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.Stack;
import java.util.zip.DeflaterOutputStream;

/**
 * Compresses stream contents in memory, reusing pooled buffers.
 *
 */
public class StreamCompressor {

    /**
     * Reads an input stream and returns its deflate-compressed bytes as a stream.
     *
     * @param source  Source stream.
     * @return Encoded stream
     * @throws IOException
     */
    public static PositionedInputStream compress(InputStream source) throws IOException {
        // Initial capacity is half of available(). For example, 10000 available requests 5000.
        ByteArrayBuffer buffer = obtainBuffer((int) (source.available()*.5));
        try {
            DeflaterOutputStream out = new DeflaterOutputStream( buffer );
            StreamCopier.copy(source, out);
            // The deflater must be closed before taking the bytes, since closing writes the final
            // compressed data.
            out.close();
            return new SeekableByteStream(buffer.toByteArray());
        }
        finally {
            // The buffer returns to the pool whether or not compression succeeded.
            releaseBuffer( buffer );
        }
    }

    /**
     * Returns an initialized buffer instance from a pool.  If none are available, one is created.
     *
     * @param maxSize  Expected maximum size of the buffer, typically less than that of the source.
     * @return ByteArrayBuffer for use with a compressed stream.
     */
    private static synchronized ByteArrayBuffer obtainBuffer( int maxSize ) {
        // Synchronized because the pool is shared. A pooled buffer is reset to the new size before
        // reuse.
        if ( pool.isEmpty() ) {
            return new ByteArrayBuffer( maxSize );
        }
        else {
            ByteArrayBuffer buffer = (ByteArrayBuffer) pool.pop();
            buffer.reset(maxSize);
            return buffer;
        }
    }

    /**
     * Returns a ByteArrayBuffer instance to the pool.
     *
     * @param buffer Buffer that is no longer needed.
     */
    private static synchronized void releaseBuffer( ByteArrayBuffer buffer) {
        pool.push( buffer );
    }

    private static Stack pool = new Stack();
}
