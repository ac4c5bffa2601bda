/*
 * Parses a decimal long from text after trimming surrounding whitespace.
 */
package app.client;

public class LongConverter {

    public static long parse(String s) {
        return Long.parseLong(s.trim());
    }
}
