package arc.network.transport;

import java.util.HashMap;
import java.util.Map;

public class TransportLayerRegistry 
{
   /**
    * Static, so one map is shared by every user in the process.
    */
   private static Map layers = new HashMap();
}
