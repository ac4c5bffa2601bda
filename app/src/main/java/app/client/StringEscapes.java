/*
 * Inserts a string before each occurrence of a char, compares strings with null tolerance and
 * decodes backslash escapes. unescape walks the literal with a CharacterIterator and hands each
 * backslash to parseEscape, which reads the escape body, through parseOctal or parseUnicode where
 * needed. Those helpers leave the iterator on the escape's last char, so unescape's next() resumes
 * right after the escape.
 */
package app.client;

import java.text.CharacterIterator;
import java.text.StringCharacterIterator;

public class StringEscapes {
    public static String replaceChar(String str, String with, char which) {
        if (str == null) {
            return null;
        }
        // The pooled buffer is released in finally, after toString has copied out the result.
        PooledStringBuffer buffer = StringBufferPool.get(str.length());
        try {
            int start = 0, nextIndex = -1;
            while (start >= 0) {
                nextIndex = str.indexOf(which, nextIndex + 1);
                if (nextIndex == -1) {
                    break;
                }
                buffer.append(str.substring(start, nextIndex));
                buffer.append(with);
                // start moves to the match itself, not past it, so the matched char is kept:
                // ("a.b", "X", '.') gives "aX.b".
                start = nextIndex;
            }
            buffer.append(str.substring(start));

            return buffer.toString();
        } finally {
            StringBufferPool.release(buffer);
        }
    }

    public static boolean nullSafeEquals(String s1, String s2) {
        if (s1 == null) {
            if (s2 == null) {
                return true;
            } else {
                return false;
            }
        } else if (s2 == null) {
            return false;
        }
        return s1.equals(s2);
    }

    public static String unescape(String literal, final char escapeChar) {
        // A null literal fails here with a NullPointerException.
        StringBuffer buffer = new StringBuffer(literal.length());

        CharacterIterator iterator = new StringCharacterIterator(literal);
        char current = iterator.current();
        while (current != CharacterIterator.DONE) {
            switch (current) {
                // Only a backslash starts an escape; escapeChar is just the extra char that a
                // backslash may precede to stand for itself, as in \" when it is a double quote.
                case '\\':
                    buffer.append(parseEscape(iterator, escapeChar));
                    break;
                default:
                    buffer.append(current);
            }
            current = iterator.next();
        }

        return buffer.toString();
    }

    private static char parseEscape(CharacterIterator iterator, char quoteChar) {
        try {
            char c = iterator.next();
            if (c == CharacterIterator.DONE) {
                throw new Exception("Invalid string literal - unexpected end of escape.");
            }
            if (c == quoteChar) {
                return quoteChar;
            }
            switch (c) {
                case '\\':
                    return '\\';
                case 'n':
                    return '\n';
                case 'r':
                    return '\r';
                case 'b':
                    return '\b';
                case 'f':
                    return '\f';
                case 't':
                    return '\t';
                // For octal escapes, a leading 0 to 3 allows at most three octal digits in all, so
                // \101 gives char 65, 'A'; a non-octal char ends the number early.
                case '0':
                case '1':
                case '2':
                case '3':
                    return parseOctal(iterator, 3);
                case '4':
                case '5':
                case '6':
                case '7':
                case '8':
                case '9':
                    return parseOctal(iterator, 2);
                case 'u':
                    return parseUnicode(iterator);
            }
            throw new Exception("Invalid string literal - invalid escape sequence");
        } catch (Throwable t) {
            // Every failure, including a NumberFormatException from a bad digit, leaves through
            // rethrow unwrapped.
            throw rethrow(t);
        }
    }

    private static char parseUnicode(CharacterIterator iterator) {
        StringBuffer buffer = new StringBuffer(4);
        char c = iterator.next();
        while (c != CharacterIterator.DONE && buffer.length() != 4) {
            buffer.append(c);

            c = iterator.next();
        }
        // Steps back onto the escape's last char, which the caller's next() moves past.
        iterator.previous();

        return (char) Integer.parseInt(buffer.toString(), 16);
    }

    private static char parseOctal(CharacterIterator iterator, int length) {
        StringBuffer buffer = new StringBuffer(length);
        // parseEscape's next() already consumed the first digit, so it is taken from current() and
        // counts toward length.
        buffer.append(iterator.current());
        char c = iterator.next();
        while (c >= '0' && c <= '7' && buffer.length() != length) {
            buffer.append(c);

            c = iterator.next();
        }
        iterator.previous();

        return (char) Integer.parseInt(buffer.toString(), 8);
    }

    /**
     * The generic cast erases to Throwable, so a checked exception is thrown without being
     * declared or wrapped. The RuntimeException return type only lets callers write throw
     * rethrow(t); the method never returns.
     */
    private static <T extends Throwable> RuntimeException rethrow(Throwable throwable) throws T {
        throw (T) throwable;
    }

}
