/*
 * Growable char buffer whose arrays come from StringBufferPool.allocate, so the pool's capacity
 * total covers them. Appends grow the array through ensureCapacity. toString builds a String once
 * and caches it until the next change. StringBufferPool hands instances out and takes them back
 * through clear, so a reused buffer keeps its array but starts empty.
 */
package app.client;

public class PooledStringBuffer implements CharSequence {
    private char[] chars;
    private int offset;
    private int length;
    private String cached;

    public PooledStringBuffer() {
        chars = StringBufferPool.allocate(null, 64);
        length = 0;
        cached = null;
    }

    public PooledStringBuffer(int initialSize) {
        chars = StringBufferPool.allocate(null, initialSize);
        offset = 0;
        length = 0;
        cached = null;
    }

    public PooledStringBuffer(char[] chars, int start, int length) {
        this.chars = StringBufferPool.allocate(null, length); // avoid holding the original array
        System.arraycopy(chars, start, this.chars, 0, length);
        this.offset = 0;
        this.length = length;
        cached = null;
    }

    @Override
    public synchronized String toString() {
        if (cached==null) {
            // An empty buffer returns a new empty String each time and leaves the cache unset.
            if (length==0) return new String();
            cached = new String(chars, 0, length);
        }
        return cached;

    }

    public char charAt(int index) {
        // Once a String is cached, reads go through it; it holds the same chars as the first
        // length slots of the array.
        if (cached==null) return chars[index];
        return cached.charAt(index);
    }

    public int length() {
        if (cached==null) return length;
        return cached.length();
    }

    /**
     * Keeps the allocated array, so a buffer returned to the pool is reused at its current
     * capacity.
     */
    public synchronized void clear() {
        offset = 0;
        length = 0;
        cached = null;
    }

    public synchronized CharSequence subSequence(int start, int end) {
        // Copies chars start to end-1 into a new buffer with its own array, so later changes to
        // either buffer do not affect the other.
        return new PooledStringBuffer(chars, start, end-start);
    }

    public void ensureCapacity(int capacity) {
        ensureCapacity(capacity, 64);
    }

    public synchronized void ensureCapacity(int capacity, int increment) {
        // zap the cached string
        if (cached!=null) cached = null;

        // The increment is added as headroom: with capacity 64, a need of 70 and increment 64, a
        // new 134-char array is allocated with the old chars copied in.
        if (chars.length<capacity) chars = StringBufferPool.allocate(chars, capacity+increment);
    }

    public synchronized void append(char c) {
        // Every append goes through ensureCapacity, which drops the cached String, so the next
        // toString sees the new chars.
        ensureCapacity(length+1);
        chars[length] = c;
        ++length;
    }

    public synchronized void append(String string) {
        append(string, 64);
    }

    public synchronized void append(String string, int nominalIncrement) {
        if (string==null || string.length()==0) return;
        ensureCapacity(length()+string.length(), nominalIncrement);

        string.getChars(0, string.length(), chars, length);
        length += string.length();
    }

    public synchronized void append(final char[] chars, final int start, final int count) {
        // A null or zero-length source array is ignored whatever count says; otherwise count chars
        // from start are copied after the current end.
        if (chars==null || chars.length==0) return;
        ensureCapacity(length()+count);

        System.arraycopy(chars, start, this.chars, length, count);

        length += count;
    }
}
