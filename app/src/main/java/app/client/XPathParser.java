/*
 * Token kind numbers for the XPath grammar, with tokenImage giving the printable image of each
 * kind.
 */
package app.client;

/**
 * Token kinds of the XPath grammar and their printable images, indexed by kind.
 */
public interface XPathParser {

    int EOF = 0;
    int LITERAL = 11;
    int INTEGER = 12;
    int DECIMAL = 13;
    int SLASH = 15;
    int OPEN_BRACKET = 16;
    int CLOSE_BRACKET = 17;
    int PLUS = 18;
    int MINUS = 19;
    int EQUAL = 20;
    int NOT_EQUAL = 21;
    int OR = 27;
    int AND = 28;
    int NOT = 29;
    int OPEN_PAREN = 30;
    int CLOSE_PAREN = 31;
    int NAME = 32;
    int QNAME = 33;
    int ATTRIBUTE = 34;
    int INVALID = 35;

    /**
     * A kind's number is its index here, so tokenImage[SLASH] is "\"/\"" and tokenImage[NAME] is
     * "<NAME>". Numbers with no kind hold "<UNUSED>", and a new kind needs its image at its own
     * index.
     */
    String[] tokenImage = {
        "<EOF>", "<UNUSED>", "<UNUSED>", "<UNUSED>", "<UNUSED>", "<UNUSED>", "<UNUSED>", "<UNUSED>",
        "<UNUSED>", "<UNUSED>", "<UNUSED>", "<LITERAL>", "<INTEGER>", "<DECIMAL>", "<UNUSED>", "\"/\"",
        "\"[\"", "\"]\"", "\"+\"", "\"-\"", "\"=\"", "\"!=\"", "<UNUSED>", "<UNUSED>", "<UNUSED>",
        "<UNUSED>", "<UNUSED>", "\"or\"", "\"and\"", "\"not\"", "\"(\"", "\")\"", "<NAME>", "<QNAME>",
        "<ATTRIBUTE>", "<INVALID>",
    };
}
