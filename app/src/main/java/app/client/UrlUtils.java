/*
 * Decodes form-style URL text, and splits delimited name=value text into NameValuePair objects
 * through PairTokenizer.
 */
package app.client;

import java.util.Collection;
import java.util.Vector;

public class UrlUtils {
    public static String urlDecode(String source)  {
        PooledStringBuffer buffer = StringBufferPool.get();
        try {
            int i;
            char c;
            for (i = 0; i< source.length(); i++) {
                c = source.charAt(i);
                switch (c) {
                case '+': c = ' '; break;
                case '%':
                    // %XY reads the next two chars as hex and skips them, so "a%20b+c" gives "a b
                    // c"; an empty result returns null, not "".
                    c = (char)Integer.parseInt(source.substring(i+1, i+3), 16);
                    i+=2;
                    break;
                }
                buffer.append(c);
            }
            return buffer.length()==0 ?null :buffer.toString();
        } finally {
            StringBufferPool.release(buffer);
        }
    }

    public static Collection tokenize(String text, char delims) {
        if (text==null) return null;

        Collection nvps = new Vector();
        PairTokenizer tokenizer = new PairTokenizer(text, delims);
        // Each next call consumes one pair, so the collection keeps input order; a null text gives
        // null.
        while (tokenizer.hasNext()) {
            nvps.add(tokenizer.next());
        }
        return nvps;
    }
}
