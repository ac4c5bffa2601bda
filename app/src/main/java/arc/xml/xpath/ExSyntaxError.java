package arc.xml.xpath;

import java.util.Vector;

/**
 * An XPath expression that does not compile. The line is -1 when the failing token is unknown.
 */
public class ExSyntaxError extends Exception {

    public ExSyntaxError(String expression, int line, String msg) {
        this(expression, line, null, msg);
    }

    /**
     * expected holds the token sequences that would have been accepted, one string each.
     */
    public ExSyntaxError(String expression, int line, Vector expected, String msg) {
        super("XPath syntax error in '" + expression + "'" + (line == -1 ? "" : " at line " + line) + ": " + msg
                + ((expected == null || expected.isEmpty()) ? "" : ". Expected one of: " + expected));
    }
}
