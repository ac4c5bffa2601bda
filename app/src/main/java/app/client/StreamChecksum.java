/*
 * Computes a CRC32 over at most length bytes of a stream, reading in 512-byte chunks. It stops
 * early at end of stream and returns the checksum of whatever was read. The static method uses its
 * own CRC32, not this instance.
 */
package app.client;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.CRC32;

public class StreamChecksum extends CRC32 {
    
    public static long checksum (InputStream stream, long length) 
        throws IOException {
        CRC32 crc = new CRC32();
        byte [] buffer = new byte[512];
        long readCount = 0;
        boolean readAsMuchAsPossible = true ;
        while (readAsMuchAsPossible) {
            long count; 
            {
                count = buffer.length;
                // The last chunk is cut to what is left: for a length of 1000, the second read
                // asks for 488 bytes.
                if (readCount + count > length ) {
                    count = (int)(length-readCount);
                }
                
                int val = stream.read(buffer,0,(int)count);
                if (val == -1) {
                    break;
                }
                count = val ;
            }
            
            crc.update(buffer,0,(int)count);
            
            readCount += count ;            
            if (readCount >= length) {
                break;
            }
        }
        
        return crc.getValue();
    }
}
