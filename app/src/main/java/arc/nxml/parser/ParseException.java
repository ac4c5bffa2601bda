package arc.nxml.parser;

import app.client.Token;

/**
 * This exception is thrown when parse errors are encountered.
 */
public class ParseException extends Exception {

  public Token currentToken;

  public int[][] expectedTokenSequences;

  public String[] tokenImage;

  /**
   * Both constructors set this false, so getMessage returns the plain message unless it is set
   * true after construction.
   */
  protected boolean specialConstructor;

  public ParseException() { specialConstructor = false; }

  public ParseException(String message) { super(message); specialConstructor = false; }

  public String getMessage() {
	if (!specialConstructor) {
	  return super.getMessage();
	}

	// Needs currentToken, tokenImage and expectedTokenSequences set, and every sequence non-empty.
	// Builds one output line per sequence.
	StringBuffer expected = new StringBuffer();
	int maxSize = 0;

	for (int i = 0; i < expectedTokenSequences.length; i++) {
	  if (maxSize < expectedTokenSequences[i].length) {
		maxSize = expectedTokenSequences[i].length;
	  }
	  
	  for (int j = 0; j < expectedTokenSequences[i].length; j++) {
		expected.append(tokenImage[expectedTokenSequences[i][j]]).append(" ");
	  }
	
	  // A sequence whose last kind is not 0 is followed by "...".
	  if (expectedTokenSequences[i][expectedTokenSequences[i].length - 1] != 0) {
		expected.append("...");
	  }
	
	  expected.append(lineSeparator).append("    ");
	}
	
	String description = "Encountered \"";
	// Follows next links for up to the longest sequence's length, stopping at a token whose
	// kind is 0.
	Token tok = currentToken.next;
	for (int i = 0; i < maxSize; i++) {
	  if (i != 0) description += " ";
	  if (tok.kind == 0) {
		description += tokenImage[0];
		break;
	  }
	 description += addEscapes(tok.image);
	 tok = tok.next;
	}

	description += "\" at line " + currentToken.next.beginLine + ", column " + currentToken.next.beginColumn;
	description += "." + lineSeparator;
	
	// Singular wording only when exactly one sequence is expected.
	if (expectedTokenSequences.length == 1) {
	  description += "Was expecting:" + lineSeparator + "    ";
	}
	else {
	  description += "Was expecting one of:" + lineSeparator + "    ";
	}

	description += expected.toString();

	return description;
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
	  switch (str.charAt(i))
	  {
		// NUL characters are dropped from the output.
		case 0 :
		  continue;
		case '\b':
		  retval.append("\\b");
		  continue;
		case '\t':
		  retval.append("\\t");
		  continue;
		case '\n':
		  retval.append("\\n");
		  continue;
		case '\f':
		  retval.append("\\f");
		  continue;
		case '\r':
		  retval.append("\\r");
		  continue;
		case '\"':
		  retval.append("\\\"");
		  continue;
		case '\'':
		  retval.append("\\\'");
		  continue;
		case '\\':
		  retval.append("\\\\");
		  continue;
		default:
		  if ((ch = str.charAt(i)) < 0x20 || ch > 0x7e) {
			String s = "0000" + Integer.toString(ch, 16);
			retval.append("\\u" + s.substring(s.length() - 4, s.length()));
		  } else {
			retval.append(ch);
		  }
		  continue;
	  }
	}
	return retval.toString();
  }

}
