package app.client;

/**
 * Writes text with the characters that XML markup reserves replaced by entity references, and
 * carriage returns, line feeds and tabs by character references (a parser turns them into spaces in
 * an attribute value), so that it reads back unchanged as element text or as an attribute value in
 * double quotes.
 */
public class XmlEscaper {

    public static void escape(String data, XmlWriter w) {
        if (data == null) {
            return;
        }
        StringBuilder b = new StringBuilder(data.length() + 16);
        for (int i = 0; i < data.length(); i++) {
            char c = data.charAt(i);
            switch (c) {
                case '&':
                    b.append("&amp;");
                    break;
                case '<':
                    b.append("&lt;");
                    break;
                case '>':
                    b.append("&gt;");
                    break;
                case '"':
                    b.append("&quot;");
                    break;
                case '\r':
                case '\n':
                case '\t':
                    b.append("&#").append((int) c).append(';');
                    break;
                default:
                    b.append(c);
            }
        }
        w.writeRaw(b.toString());
    }
}
