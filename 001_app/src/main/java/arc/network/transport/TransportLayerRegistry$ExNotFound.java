package arc.network.transport;

public class TransportLayerRegistry$ExNotFound extends Throwable
{
   /**
    * Extends Throwable, not Exception, so catch (Exception) blocks will not catch it.
    */
   public TransportLayerRegistry$ExNotFound(String name)
   {
      super("The transport layer '"+name+"' is unknown.");
   }
}
