package arc.xml;

import app.client.PooledStringBuffer;
import app.client.XmlElement;
import app.client.XmlParser;

import java.io.Reader;
import java.io.StringReader;
import java.util.Stack;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * A class implementing a parsed XML document. 
 * This is the overall XML document itself, containing the root XmlElement.
 */
public class XmlDoc {
	
    // The root node of the XmlDoc. This is null until a document has been parsed
	private XmlElement root = null;
    // Is this document being parsed ?
    private boolean parsing = false;

    // Cached parsers for this class
	private static Stack parserPool = new Stack();

    // Cached string buffers to avoid excessive reallocations
	private static Stack builderPool = new Stack();


    /**
     * Default constructor, constructs an empty XmlDoc 
     */ 
    public XmlDoc() {
        root = null;
        parsing = false;    
    }

    
    /**
     * Is this document being parsed ? 
     */
    public boolean getParsing() {
        return parsing;    
    }
    
    
    /**
     * Parse a string into an XmlElement document
     */ 
    public XmlElement parseString(String xml) throws XmlDoc.ExParseError, ParserConfigurationException, SAXException {
        return parse(new StringReader(xml));
    }
    

    /**
     * Parse a Reader into an XmlElement document
     */ 
    public XmlElement parse(Reader xml) throws XmlDoc.ExParseError, ParserConfigurationException, SAXException {

        // Cleared first so that a failed parse leaves getRoot() returning null, not the previous
        // document's root.
        root = null;
        
        // Parsers come from a static pool shared by every XmlDoc; a new one is created only when
        // the pool is empty.
        XmlParser parser = acquireParser();
        try {
            parsing = true;
            root = parser.parse(xml, this);
        } finally {
            parsing = false;
            // Released in finally so a parser goes back to the pool even when parsing throws.
            releaseParser(parser);
        }
        
        return root;
    }
    
    
    /**
     * Get the root XmlElement for this document 
     */
	public XmlElement getRoot() {
		return root;	
	}
    
    
    /**
     * Get the document as a string 
     */
    @Override
    public String toString() {    
        // Empty string before any parse or after a failed one.
        if (root == null) {
            return "";
        }    
        return root.toString();
    }
    

    // ------------------------------------------------------------------------
   
    
    /**
     * Acquire an XML parser from the parser pool 
     */
    private static synchronized XmlParser acquireParser() throws ParserConfigurationException, SAXException {
        XmlParser parser;
        // The pool has no size limit; it grows to the largest number of parsers ever in use at
        // once.
        if (parserPool.isEmpty()) {
            parser = new XmlParser();
        } else {
            parser = (XmlParser) parserPool.pop();
        }    
        
        return parser;
    }

    
    
    /**
     * Release an XML parser back into the parser pool
     */
    private static synchronized void releaseParser(XmlParser parser) {
        parserPool.push(parser);    
    }


    /**
     * Acquire a string buffer into which to build a string
     */
    private static synchronized PooledStringBuffer acquireBuilder() {
        PooledStringBuffer b;
        if (builderPool.isEmpty()) {
            b = new PooledStringBuffer();
        } else {
            b = (PooledStringBuffer) builderPool.pop();
        }

        return b;
    }

    
    /**
     * Clear a string buffer and release it into the builder pool
     */
    private static synchronized void recycleBuilder(PooledStringBuffer b) {
        // Cleared before pooling so the next caller always gets an empty buffer; the releasing
        // caller must not touch it afterwards.
        b.clear();
        builderPool.push(b);
    }

    
    /**
     * Acquire a string buffer into which to build a string
     */
    public static PooledStringBuffer obtainBuilder() {
        return acquireBuilder();
    }

    
    /**
     * Release a string buffer into the builder pool
     */
    public static void returnBuilder(PooledStringBuffer b) {
        recycleBuilder(b);
    }
    

    /**
     * Exception class for errors while parsing XSL files
     */
    public static class ExXslParseError extends Exception {

        // Optional parts of the message
        private String context = null;
        private String source = null;
        private String location = null;
        private String detail;

        /**
         * Constructor 
         */
    	public ExXslParseError(String msg) {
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


    /**
     * Exception class for XML text that cannot be parsed
     */
    public static class ExParseError extends Exception {
        public ExParseError(String msg) {
            super("XML parse error: " + msg);
        }
    }

    /**
     * Exception class for a path step that XmlElement.findElement cannot read
     */
    public static class ExInvalidPathSyntax extends Exception {
        public ExInvalidPathSyntax(String step, String reason) {
            super("Invalid path step '" + step + "': " + reason);
        }
    }
}
