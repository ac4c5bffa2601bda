package arc.object;

/** Exception to be thrown if an object Id is not valid. */
public class ObjectIdentifier$ExNotAnObjectIdentifier extends Throwable {
   /**
    * Extends Throwable, so catch (Exception) misses it. The rejected text is appended.
    */
   public ObjectIdentifier$ExNotAnObjectIdentifier(String identifier) {
      super("Invalid object identifier: " + identifier);
   }
}
