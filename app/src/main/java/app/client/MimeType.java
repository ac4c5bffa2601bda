/*
 * A named MIME type that can report its parent type.
 */
package app.client;

public interface MimeType {

    public abstract String getName();

    public abstract MimeType getParent();

}
