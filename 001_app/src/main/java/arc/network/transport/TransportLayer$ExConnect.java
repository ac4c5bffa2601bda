package arc.network.transport;

import java.net.InetAddress;

public class TransportLayer$ExConnect extends Throwable 
{
   /**
    * cause must be non-null, because its message is read here. Extends Throwable, so catch
    * (Exception) misses it.
    */
   public TransportLayer$ExConnect(InetAddress host, int port, Throwable cause)
   {
      super("Failed to connect to "+host+", port "+port+": " +
            cause.getMessage(), cause);
   }
}
