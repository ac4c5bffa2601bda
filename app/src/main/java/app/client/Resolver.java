/*
 * Lists its names and turns a positioned input stream, a MIME type and an expected type into a
 * ValueSource.
 */
package app.client;

public interface Resolver
{
  public String[] getNames();

  public ValueSource resolve(PositionedInputStream in, MimeType mimeType, int expectedType);
}
