package arc.utils;

import app.client.KeyValueConsumer;

import java.util.Vector;

/**
 * A cache whose listeners are told of each entry it drops.
 */
public class LRUCache
{
   /** The listeners, each a KeyValueConsumer. */
   private Vector listeners = new Vector();

   /**
    * Pass a dropped entry to each listener of the cache. A null cache has no listeners.
    */
   public static void notifyCacheListeners(LRUCache cache, Object key, Object value)
   {
      if (cache == null)
      {
         return;
      }
      for (int i = 0; i < cache.listeners.size(); i++)
      {
         ((KeyValueConsumer) cache.listeners.get(i)).accept(key, value);
      }
   }
}
