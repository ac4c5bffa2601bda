package app.client;

/**
 * Reads name=value tokens split by separator. A token without '=' is a flag: its name is kept and
 * its value is null.
 */
class PairTokenizer {
private String input;
private char separator;
private int position;

public PairTokenizer(String input, char separator) {
    this.input = input;
    this.separator = separator;
    position = 0;
}

public boolean hasNext() {
    return position<input.length();
}

    public NameValuePair next() {
        if (!hasNext()) return null;

        String name = null;
        String value = null;

        boolean encounteredEquals = false;
        boolean terminatedByDelimiter = false;

        int start = position;
        char c;
        // Stops at the first '=' or separator, with position just past that char.
        while (position<input.length()) {
            c = input.charAt(position++);
            if (c == '=') {
                encounteredEquals = true;
                break;
            } else if (c == separator) {
                terminatedByDelimiter = true;
                break;
            }
        }

        // If we made it to the end of the token having not encountered an
        // equals sign then it's a flag value. Use the rest of the 'name'.

        if (encounteredEquals) {
            if (position <= input.length()) name = input.substring(start, position-1).trim();

            start = position;

            // Scan to end of token, being careful for quotes.

            boolean beforeFirstQuote = false;
            boolean quoted = false;

            // An '=' at the very end of input leaves the value null.
            if (position<input.length()) {
                beforeFirstQuote = true;
                while (position<input.length()) {
                    c = input.charAt(position++);
                    if (c == '\"') {
                        // The first quote seen turns quoting on and moves start one char ahead,
                        // which skips that quote when it opens the value. Before quoting starts,
                        // separators end the value. Once quoting is on, separators are kept and
                        // the next quote ends the scan.
                        if (beforeFirstQuote) {
                            quoted = true;
                            ++start;
                            beforeFirstQuote = false;
                            continue;
                        } else if (!quoted) {
                            continue;
                        }
                    } else if (c != separator || quoted) {
                        continue;
                    }
                    terminatedByDelimiter = true;
                    break;
                }

                // The stopping char is dropped, also as the last char of input: a=b;c, a=b; and
                // a="b" each give value b.
                int end = terminatedByDelimiter ?(position-1) :position;
                // The separator after a closing quote ends this pair too: a="b";c=d gives b then c.
                if (quoted && position<input.length() && input.charAt(position)==separator) position++;
                // The value is URL-decoded, so an empty value becomes null.
                value = UrlUtils.urlDecode(input.substring(start, end));
            } // else ignore empty value.
        } else {
            // Flag token: "debug;x=1" gives name "debug". The name is trimmed.
            int end = terminatedByDelimiter ?(position-1) :position;
            name = input.substring(start, end).trim();
        }
        return new NameValuePair(name, value);
    }
}
