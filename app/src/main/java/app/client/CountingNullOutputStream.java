package app.client;

import java.io.OutputStream;

/**
 * An OutputStream that discards everything written to it while counting the bytes.
 * 
 */
public class CountingNullOutputStream extends OutputStream {
    
    /**
     * One shared instance; its count grows with writes from every caller and is never reset here.
     */
    public static final CountingNullOutputStream INSTANCE = new CountingNullOutputStream();
    
    public void write(byte[] buf, int offset, int length) {
        count += length ;
    }

    public void write(int b) {
        count++;
    }
    
    private long count = 0;
}
