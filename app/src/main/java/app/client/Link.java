/*
 * Describes a connection: its remote address, an input stream, an output stream, a send step
 * taking a listener and a byte total, a flush step, and close.
 */
package app.client;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;

public interface Link
{
  InetAddress getAddress();

  InputStream getInputStream();

  OutputStream getOutputStream(long max);

  void send(TraversalListener listener, long total, boolean alloc);

  void flush();

  void close() throws IOException;
}
