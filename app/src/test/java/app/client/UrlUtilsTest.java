package app.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class UrlUtilsTest {

    @Test
    void tokenizeDropsAClosingQuoteOrSeparatorAtTheEnd() {
        assertEquals("[a=b, c=d e]", UrlUtils.tokenize("a=b;c=\"d e\"", ';').toString());
        assertEquals("[a=1]", UrlUtils.tokenize("a=1;", ';').toString());
        assertEquals("[a=d e, c=b]", UrlUtils.tokenize("a=\"d e\";c=b", ';').toString());
    }
}
