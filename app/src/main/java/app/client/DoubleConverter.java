/*
 * Parses a floating-point number from text after trimming surrounding whitespace.
 */
package app.client;

public class DoubleConverter {

    public static double parse(String s) {
        return Double.parseDouble(s.trim());
    }
}
