/*
 * Contract for opening a Link to a host and port, either directly or through a proxy with user
 * credentials, and optionally over TLS with the given SSLContext.
 */
package arc.network.transport;

import app.client.Link;

import java.io.IOException;
import java.net.InetAddress;

import javax.net.ssl.SSLContext;

public interface TransportLayer
{
   /**
    * A failure to connect is reported as TransportLayer.ExConnect, which is a Throwable and not an
    * IOException.
    */
   public Link connect(InetAddress host, int port, boolean secure, SSLContext sslContext)
      throws TransportLayer.ExConnect, IOException;
      
   public Link connectViaProxy(InetAddress host, int port, InetAddress proxyAddress, int proxyPort, String proxyUser, String proxyPassword, boolean secure, SSLContext sslContext)
      throws TransportLayer.ExConnect, IOException;

   public static class ExConnect extends Throwable 
   {
      public ExConnect(InetAddress host, int port, Throwable cause)
      {
         // Calls cause.getMessage(), so a null cause throws NullPointerException; the cause is
         // also kept for chaining.
         super("Failed to connect to "+host+", port "+port+": " +
               cause.getMessage(), cause);
      }
   }
}
