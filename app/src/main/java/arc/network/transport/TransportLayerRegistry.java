/*
 * Keeps a static map of transport layers keyed by name, with checked Throwables whose messages
 * report a name already registered or one that is unknown.
 */
package arc.network.transport;

import java.util.HashMap;
import java.util.Map;

public class TransportLayerRegistry 
{
   private static Map layers = new HashMap();

   public static class ExExists extends Throwable 
   {
      public ExExists(String name)
      {
         super("The transport layer '"+name+"' has already been registered.");
      }
   }

   public static class ExNotFound extends Throwable
   {
      public ExNotFound(String name)
      {
         super("The transport layer '"+name+"' is unknown.");
      }
   }
}
