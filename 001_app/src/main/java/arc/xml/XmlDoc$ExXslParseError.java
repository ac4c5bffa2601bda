package arc.xml;

/**
 * Exception class for errors while parsing XSL files
 */
public class XmlDoc$ExXslParseError extends Exception {

    // Optional parts of the message
    private String context = null;
    private String source = null;
    private String location = null;
    private String detail;
    
    /**
     * Constructor 
     */
	public XmlDoc$ExXslParseError(String msg) {
        // The base message has no optional parts; getMessage() rebuilds from the fields, so only
        // those fields decide the text.
        super(buildMessage(null, null, null, msg));
        detail = msg;
	}

    @Override
    public String getMessage() {
        return buildMessage(context, source, location, detail);
    }

    
    /**
     * Non-null parts are appended in a fixed order and detail always is, e.g. detail "x" alone
     * gives "Error while parsing XSL: x".
     */
    private static String buildMessage(String context, String source, String location, String detail) {
        String m = "Error while parsing XSL";
        if (context != null) {
            m += ": " + context;
        }
        if (source != null) {
            m += " parsing '" + source + "'";
        }
        if (location != null) {
            m += ": at " + location;
        }
        m += ": " + detail;
        return m;
    }
    
}
