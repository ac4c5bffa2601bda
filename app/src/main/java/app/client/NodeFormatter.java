package app.client;

/**
 * Turns a typed value into the text written for it.
 */
public interface NodeFormatter {

    String format(Object value);

}
