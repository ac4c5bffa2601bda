package app.client;

import java.io.IOException;
import java.io.OutputStream;

/**
 * Implements an output stream but prevents close calls from reaching the
 * base OutputStream.
 * 
 */
public class NonClosingOutputStream extends OutputStream {

    public NonClosingOutputStream(OutputStream out) {
        this.out = out;
    }
    
    public void write(byte[] buf, int offset, int length)
        throws IOException {
        out.write(buf, offset,length);
    }
        
    public void write(int b) throws IOException {
        out.write(b);
    }
    
    /**
     * Left empty so the wrapped stream stays open for its owner; flush() still reaches it.
     */
    public void close() {
        
    }
    
    public void flush() throws IOException {
        out.flush();
    }

    private OutputStream out;
}
