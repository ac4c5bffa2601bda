/*
 * Text paired with a flag saying whether it was quoted; toString puts double quotes back around
 * quoted text, so quoted abc prints as "abc".
 */
package app.client;

public class QuotedString {
    private String text;
    private boolean quoted;

    public QuotedString(String text, boolean wasQuoted) {
        this.text = text;
        quoted = wasQuoted;
    }

    public boolean isQuoted() {
        return quoted;
    }

    public String getText() {
        return text;
    }

    @Override
    public String toString() {
        return quoted ?("\"" + text + "\"") :text;
    }
}
