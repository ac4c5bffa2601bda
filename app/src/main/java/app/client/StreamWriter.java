package app.client;

import java.io.OutputStream;

/** An object that writes itself to an output stream */

public interface StreamWriter
{
  /**
   * Declares no checked exception, so implementations must handle I/O errors themselves.
   */
  void writeTo(OutputStream out);
}
