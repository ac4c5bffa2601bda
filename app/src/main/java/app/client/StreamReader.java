/*
 * Declares a single method that reads from a given InputStream and may throw IOException.
 */
package app.client;

import java.io.IOException;
import java.io.InputStream;

public interface StreamReader
{
  void readFrom(InputStream in) throws IOException;
}
