/*
 * Opens client connections as Links, either directly or through a proxy, and either as a plain
 * socket or over TLS. connect is connectViaProxy with no proxy. For TLS through a proxy, a plain
 * socket to the proxy first carries a CONNECT request and the TLS socket is then layered on it.
 * The handshake is forced before the Link is built, and a failing step closes what it opened
 * before rethrowing the error.
 */
package app.client;

import arc.network.transport.TransportLayer;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import sun.net.www.protocol.http.HttpURLConnection;

public class SocketTransport implements TransportLayer
{
  // Singleton

  public static final SocketTransport INSTANCE = new SocketTransport();

  // Implementation

  @Override
  public Link connect(InetAddress remoteAddress, int remotePort, boolean secure, SSLContext sslContext) throws ExConnect, IOException
  {
    // A direct connection, with no proxy and no proxy credentials.
    return connectViaProxy(remoteAddress, remotePort, null, -1, null, null, secure, sslContext);
  }

  @Override
  public Link connectViaProxy(InetAddress remoteAddress, int remotePort, InetAddress proxyAddress, int proxyPort, String proxyUser, String proxyPassword, boolean secure,
      SSLContext sslContext) throws ExConnect, IOException
  {
    // A proxy address names an HTTP proxy. For TLS it receives a CONNECT request; for a plain
    // socket it becomes the connect target.
    boolean viaProxy = proxyAddress != null;

    Socket socket;
    if (secure)
    {
      SSLSocketFactory sf = sslContext.getSocketFactory();
      final SSLSocket sslSock;
      Socket proxySocket = null;

      if (viaProxy)
      {
        proxySocket = new Socket(proxyAddress, proxyPort);

        try
        {
          // The CONNECT request is written and its response handed to StreamDrainer.drain before
          // the TLS layer is created on the same socket.
          sendConnectRequest(proxySocket, remoteAddress.getHostAddress(), remotePort, proxyUser, proxyPassword);
        }
        catch (Throwable t)
        {
          proxySocket.close();
          // Rethrowing a caught Throwable compiles because the try block can throw only
          // IOException and unchecked exceptions; a call throwing another checked exception here
          // would need its own handling.
          throw t;
        }

        // The host passed to the TLS layer is the remote's numeric address text, the same string
        // used in the CONNECT line.
        sslSock = (SSLSocket) sf.createSocket(proxySocket, remoteAddress.getHostAddress(), remotePort, true);
      }
      else
      {
        sslSock = (SSLSocket) sf.createSocket(remoteAddress, remotePort);
      }

      try
      {
        // The handshake runs here, so certificate and protocol errors surface from connectViaProxy
        // rather than from the first read or write.
        sslSock.startHandshake();
        socket = sslSock;
      }
      catch (Throwable t)
      {
        // Closing the SSL socket also closes the proxy socket under it.
        sslSock.close();
        throw t;
      }
    }
    else
    {
      socket = new Socket();
      final InetSocketAddress remote = viaProxy ? new InetSocketAddress(proxyAddress, proxyPort) : new InetSocketAddress(remoteAddress, remotePort);

      try
      {
        socket.connect(remote);
      }
      catch (final ConnectException ce)
      {
        // Only the plain path turns ConnectException into ExConnect; on the TLS path a refused
        // connection propagates as the IOException from socket creation.
        throw new ExConnect(remoteAddress, remotePort, ce);
      }
    }

    // Relative preferences are connection time 0, latency 1 and bandwidth 2, so bandwidth is
    // ranked most important.
    socket.setPerformancePreferences(0, 1, 2);
    socket.setReuseAddress(true);
    // The Link reports the remote address even when the socket is connected to a proxy.
    return new SocketLink(socket, remoteAddress, remotePort);
  }

  private void sendConnectRequest(final Socket proxySocket, final String host, final int port, final String proxyUser, final String proxyPass) throws IOException
  {
    TextWriter out = new TextWriter(proxySocket.getOutputStream());
    String proxyAuthHeader = null;

    // Credentials are sent only for a non-empty user name, and a null password is encoded as
    // empty, e.g. user "u" gives the Base64 of "u:".
    if (proxyUser != null && !proxyUser.isEmpty())
    {
      proxyAuthHeader = Base64Encoder.encode(proxyUser + ":" + (proxyPass != null ? proxyPass : ""));
    }

    String connectRequest = "CONNECT " + host + ":" + port + " HTTP/1.0\n";
    if (proxyAuthHeader != null)
    {
      connectRequest += "Proxy-Authorization: Basic " + proxyAuthHeader + "\r\n";
    }
    // Uses the default user agent string of the JDK's HTTP client.
    connectRequest += "User-Agent: " + HttpURLConnection.userAgent + "\r\n";
    // The blank line ends the header block of the request.
    connectRequest += "\r\n";
    out.write(connectRequest);
    out.flush();

    LineInputStream in = new LineInputStream(proxySocket.getInputStream());
    StreamDrainer.drain(in);
  }

}
