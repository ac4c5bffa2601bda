package arc.xml.xpath.parser;

import app.client.Token;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

    // Indicates whether this exception carries token context for building the message
    protected boolean specialConstructor;
    
    /**
     * The last token consumed; the token following it is the one that was encountered
     */
    public Token currentToken;

    /**
     * The next expected token sequences. This is a two-dimensional
     * array of integers containing a list of the expected token kinds for
     * each token sequence
     */
    public int[][] expectedTokenSequences;

    /**
     * Maps token kinds to their printable images
     */
    public String[] tokenImage;


    /**
     * Constructor with error context
     */
    public ParseException(Token current, int[][] expected, String[] images) {
        // The stored message is empty; getMessage() builds the text from the token context
        // instead.
        super("");
        specialConstructor = true;
        currentToken = current;
        expectedTokenSequences = expected;
        tokenImage = images;
    }


    /**
     * Constructor without a message
     */
    public ParseException() {
        // With no message, getMessage() returns null.
        specialConstructor = false;
    }


    /**
     * Constructor with a message
     */
    public ParseException(String message) {
        super(message);
        specialConstructor = false;
    }


    /**
     * Format this exception for presentation to the user
     */
    @Override
    public String getMessage() {

        // If this exception was not of the special format (with extra information supplied)
        // then use the default message
        
        if (!specialConstructor) {
            return super.getMessage();
        }

        StringBuffer expected  = new StringBuffer();
        int maxSize = 0;
        // maxSize is the longest expected sequence; that many input tokens are shown after
        // currentToken. E.g. sequences {5} and {7, 8} give maxSize 2 and "Was expecting one of:".
        for (int i = 0; i < expectedTokenSequences.length; i++) {
            if (maxSize < expectedTokenSequences[i].length) {
                maxSize = expectedTokenSequences[i].length;
            }    
            for (int j = 0; j < expectedTokenSequences[i].length; j++) {
                expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
            }
            // A sequence that does not end in kind 0 gets "..." to show that more tokens may
            // follow.
            if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
                expected.append("...");
            }
            expected.append(lineSeparator).append("    ");
        }
        
        String details = "Encountered \"";
        // The offending token is the one after currentToken, so currentToken.next must not be null
        // here.
        Token tok = currentToken.next;
        for (int i = 0; i < maxSize; i++) {
            if (i != 0) {
                details += " ";
            }
            // Kind 0 ends the input: its image is printed and the walk stops, so it never steps
            // past the last token.
            if (tok.kind == 0) {
                details += tokenImage[0];
                break;
            }
            details += addEscapes(tok.image);
            tok = tok.next; 
        }
        details +=  "\" at line " + currentToken.next.beginLine + 
                    ", column " + currentToken.next.beginColumn;
                    
        details += "." + lineSeparator;
        // Singular wording for exactly one expected sequence, plural otherwise.
        if (this.expectedTokenSequences.length == 1) {
            details += "Was expecting:" + lineSeparator + "    ";
        } else {
            details += "Was expecting one of:" + lineSeparator + "    ";
        }
        
        details += expected.toString();
        
        return details;
    }

  
    /**
     * The end of line string for this machine.
     */
    protected String lineSeparator = System.getProperty("line.separator", "\n");


    /**
     * Used to convert raw characters to their escaped version
     * when these raw version cannot be used as part of an ASCII
     * string literal.
     */
    protected String addEscapes(String str) {

        StringBuffer retval = new StringBuffer();
        char ch;
        
        for (int i = 0; i < str.length(); i++) {
            switch (str.charAt(i)) {
                // NUL characters are dropped, not escaped.
                case 0:
                    break;
                case '\b':
                    retval.append("\\b");
                    break;
                case '\t':
                    retval.append("\\t");
                    break;
                case '\n':
                    retval.append("\\n");
                    break;
                case '\f':
                    retval.append("\\f");
                    break;
                case '\r':
                    retval.append("\\r");
                    break;
                case '\"':
                    retval.append("\\\"");
                    break;
                case '\'':
                    retval.append("\\\'");
                    break;
                case '\\':
                    retval.append("\\\\");
                    break;
                default:
                    if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
                        String s = "0000" + Integer.toString(ch, 16);
                        retval.append("\\u" + s.substring(s.length() - 4, s.length()));
                    } else {
                        retval.append(ch);
                    } 
                    break;
            }
        }
        
        return retval.toString();
    }

}
