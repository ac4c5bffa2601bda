/*
 * Reads characters from a CharStreamReader one token at a time. getNextToken skips whitespace,
 * records where the token starts, then picks a reader by the first character: quote, digit or '.',
 * '@', name start, or else a symbol. Each reader appends to the token's image and calls backup to
 * return the one character it read past the token's end. Token kinds are the constants of
 * XPathParser. reInit lets one manager tokenize another expression.
 */
package app.client;

/**
 * Splits an XPath expression into tokens for XPathCompiler. Whitespace between tokens is skipped.
 * A character that starts no token gives an INVALID token, which the compiler reports as a syntax
 * error.
 */
public class TokenManager implements XPathParser {
    private CharStreamReader input;

    public TokenManager(CharStreamReader input) {
        this.input = input;
    }

    public void reInit(CharStreamReader input) {
        this.input = input;
    }

    public Token getNextToken() {
        int c = input.read();
        while (c == ' ' || c == '\t' || c == '\n' || c == '\r') {
            c = input.read();
        }
        Token t = new Token();
        // The position is taken after the token's first character has been read.
        t.beginLine = input.getLine();
        t.beginColumn = input.getColumn();
        StringBuffer image = new StringBuffer();
        // At end of input the token is EOF, with an empty image.
        if (c == -1) {
            t.kind = EOF;
        } else if (c == '\'' || c == '"') {
            t.kind = readLiteral(c, image);
        } else if (isDigit(c) || c == '.') {
            t.kind = readNumber(c, image);
        } else if (c == '@') {
            image.append('@');
            // '@' must be followed by a name start: "@x" gives ATTRIBUTE with image "@x", "@1"
            // gives INVALID.
            t.kind = isNameStart(c = input.read()) ? (readName(c, image) == INVALID ? INVALID : ATTRIBUTE) : INVALID;
        } else if (isNameStart(c)) {
            t.kind = readName(c, image);
        } else {
            image.append((char) c);
            t.kind = symbol(c, image);
        }
        t.image = image.toString();
        return t;
    }

    /**
     * A quoted string up to the matching quote; a backslash keeps the next character in the
     * literal, for StringEscapes to resolve.
     */
    private int readLiteral(int quote, StringBuffer image) {
        image.append((char) quote);
        for (int c = input.read(); c != -1; c = input.read()) {
            image.append((char) c);
            if (c == quote) {
                return LITERAL;
            }
            // The escaped character is kept even when it is the quote, so \" does not end a
            // "-quoted literal. An unclosed literal reaches end of input and is INVALID.
            if (c == '\\' && (c = input.read()) != -1) {
                image.append((char) c);
            }
        }
        return INVALID;
    }

    /**
     * Digits give an INTEGER; digits with a '.' (as in "2.5", "2." or ".5") a DECIMAL.
     */
    private int readNumber(int c, StringBuffer image) {
        boolean point = false;
        boolean digits = false;
        // Only the first '.' is taken: "1.2.3" reads "1.2" as DECIMAL and leaves ".3" for the next
        // token. A lone "." has no digits and is INVALID.
        while (isDigit(c) || (c == '.' && !point)) {
            point |= c == '.';
            digits |= c != '.';
            image.append((char) c);
            c = input.read();
        }
        input.backup();
        return digits ? (point ? DECIMAL : INTEGER) : INVALID;
    }

    /**
     * A name, or a prefix and a name joined by ':'. "and", "or" and "not" are operators.
     */
    private int readName(int c, StringBuffer image) {
        int kind = NAME;
        // One ':' at most: after it a name start must follow, so "a:" and "a:1" are INVALID, and
        // "a:b:c" stops before the second ':'.
        while (isNameChar(c) || (c == ':' && kind == NAME)) {
            if (c == ':') {
                kind = QNAME;
                image.append(':');
                if (!isNameStart(c = input.read())) {
                    return INVALID;
                }
            }
            image.append((char) c);
            c = input.read();
        }
        input.backup();
        String name = image.toString();
        // Only a whole name is an operator: "andx" stays NAME and "a:and" stays QNAME.
        if (name.equals("and")) {
            return AND;
        } else if (name.equals("or")) {
            return OR;
        } else if (name.equals("not")) {
            return NOT;
        }
        return kind;
    }

    private int symbol(int c, StringBuffer image) {
        switch (c) {
            case '/':
                return SLASH;
            case '[':
                return OPEN_BRACKET;
            case ']':
                return CLOSE_BRACKET;
            case '+':
                return PLUS;
            case '-':
                return MINUS;
            case '=':
                return EQUAL;
            case '(':
                return OPEN_PAREN;
            case ')':
                return CLOSE_PAREN;
            case '!':
                // The character after a lone '!' is pushed back so it starts the next token.
                if (input.read() == '=') {
                    image.append('=');
                    return NOT_EQUAL;
                }
                input.backup();
        }
        // Any other character, and '!' without '=', gives INVALID with that character as the
        // image.
        return INVALID;
    }

    private static boolean isDigit(int c) {
        return c >= '0' && c <= '9';
    }

    private static boolean isNameStart(int c) {
        return c != -1 && (Character.isLetter((char) c) || c == '_');
    }

    private static boolean isNameChar(int c) {
        // '-' and '.' may follow the first character, so "a-b.c" is one name.
        return isNameStart(c) || isDigit(c) || c == '-' || c == '.';
    }
}
