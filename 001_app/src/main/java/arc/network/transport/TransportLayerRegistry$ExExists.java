package arc.network.transport;

public class TransportLayerRegistry$ExExists extends Throwable 
{
   /**
    * Extends Throwable, not Exception, so catch (Exception) blocks will not catch it.
    */
   public TransportLayerRegistry$ExExists(String name)
   {
      super("The transport layer '"+name+"' has already been registered.");
   }
}
