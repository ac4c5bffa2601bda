/*
 * Wraps a byte-array slice as an attachment read through a seekable stream.
 */
package app.client;

import java.io.IOException;

public class ByteMessage extends Attachment {

    public ByteMessage ( byte[] bytes , int offset , int len ) throws IOException {
        super ( null , new SeekableByteStream ( bytes , offset , len ) , null );
    }
}
