/*
 * Static pool of PooledStringBuffer instances: get reuses a released buffer or makes a new one,
 * and release clears a buffer and pushes it back. Each get should be paired with one release, as
 * replaceChar and urlDecode do in finally blocks.
 */
package app.client;

import java.util.Stack;

public class StringBufferPool {
public static synchronized PooledStringBuffer get() {
    return get(64);
}

public static synchronized PooledStringBuffer get(int defaultSize) {
    PooledStringBuffer psb;
    if (pool.empty()) psb = new PooledStringBuffer(defaultSize);
    else {
        psb = (PooledStringBuffer)pool.pop();
        // With increment 0, a reused buffer grows to exactly the requested size only when it is
        // smaller; a larger array is kept.
        psb.ensureCapacity(defaultSize, 0);
    }
    ++activeCount;

    return psb;
}

    public static synchronized void release(PooledStringBuffer psb) {
        try {
            // A release when no buffers are outstanding only prints a stack trace, and the buffer
            // is not pooled.
            if (activeCount==0) throw new Exception("Too many StringBufferPool.put");
            --activeCount;
            psb.clear();
            pool.push(psb);
        } catch (Throwable t) {
t.printStackTrace();
        }

    }

    static synchronized char[] allocate(char[] current, int newSize) {
        char[] array = new char[newSize];

        // Existing chars are copied to the front of the new array, and totalCapacity swaps the old
        // array's size for the new one.
        if (current!=null && current.length>0) {
            System.arraycopy(current, 0, array, 0, current.length);
            totalCapacity -= current.length;
        }
        totalCapacity += array.length;

        return array;
    }

    private static Stack pool = new Stack();
    private static int activeCount = 0;
    private static int totalCapacity = 0;
}
