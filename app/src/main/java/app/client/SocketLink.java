/*
 * Wraps a connected socket as a Link. Reads go through a buffered input stream, and writes pass
 * through a buffered output stream into a progress-tracking stream and then the socket. send
 * passes a listener, a total and a flag to the progress stream's reset, and flush calls its
 * finish.
 */
package app.client;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;

public class SocketLink implements Link
{
  private InetAddress address;
  private Socket socket;
  private InputStream input;
  private ProgressOutputStream packetSink;
  private OutputStream output;

  // Construction

  public SocketLink(Socket socket, InetAddress address, int port) throws IOException
  {
    this.socket = socket;
    this.address = address;
    input = new BufferedInputStream(this.socket.getInputStream());
    // The progress stream sits under the buffer, so it sees bytes only when the buffer passes them
    // on.
    packetSink = new ProgressOutputStream(this.socket.getOutputStream());
    output = new BufferedOutputStream(packetSink);
  }

  // Implementation

  @Override
  public InputStream getInputStream()
  {
    return input;
  }

  @Override
  public InetAddress getAddress()
  {
    return address;
  }

  @Override
  public OutputStream getOutputStream(long max)
  {
    // Every call returns the same buffered stream built in the constructor.
    return output;
  }

  @Override
  public void send(final TraversalListener listener, long total, boolean alloc)
  {
    packetSink.reset(listener, total, alloc);
  }

  @Override
  public void flush()
  {
    // Only the progress stream is told to finish here; the BufferedOutputStream in front of it is
    // not flushed by this call.
    packetSink.finish();
  }

  @Override
  public void close() throws IOException
  {
    // Clearing the field makes a second close do nothing, and closing the socket also closes its
    // streams.
    if (socket != null)
    {
      socket.close();
      socket = null;
    }
  }
}
