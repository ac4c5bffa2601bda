/*
 * Parses a decimal int from text after trimming surrounding whitespace.
 */
package app.client;

public class IntegerConverter {

    public static int parse(String s) {
        return Integer.parseInt(s.trim());
    }
}
