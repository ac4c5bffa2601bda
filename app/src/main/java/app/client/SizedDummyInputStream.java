package app.client;

/**
 * A stream of a fixed size that carries no real data: reads only advance
 * the position until the size is reached.
 * 
 */
public class SizedDummyInputStream extends PositionedInputStream {
    
    public SizedDummyInputStream (long size) {
        this.size = size;
    }
    
    /**
     * dst is never written; only the position moves. Example: size 10, position 8, length 5
     * returns 2.
     */
    public int read(byte[] dst, int offset, int length) {
        if (position == size) {
            return -1;
        }
        else if (position +length > size) {
            length = (int)(size-position);
        }
        position += length ;
        return length;
    }
    
    public int read() {
        if(position==size) {
            return -1;
        }
        else {
            position++;
            // Returns 1 for every byte instead of real data; only -1 at the end matters.
            return 1 ;
        }
    }

    public long length() {
        return size ;
    }
    
    public long remaining() {
        return size - position ;
    }

    private long position = 0 ;
    private long size = 0;
}
