package arc.object;

import app.client.NamedItem;

public class ObjectIdentifier
{
   private NamedItem namespace;
   private IdentifierType type;
   private String name;

   /**
    * Get the namespace component this identifier.
    *
    * @return The namespace string object.
    */
   public NamedItem getNamespace()
   {
      return namespace;
   }


   /**
    * Get the identifier type.
    *
    * @return The Identifier type.
    */
   public IdentifierType getType()
   {
      return type;
   }


   /**
    * Get the identifier name.
    *
    * @return A string object holding the identifier name.
    */
   public String getName()
   {
      return name;
   }


   /**
    * Get the description of the identifier.
    *
    * @return A string object identifying the object.
    */
   public String describe()
   {
      // Build a string.
      return getNamespace().getName() + ":" + getType().getName() + ":" + getName();
   }


   /**
    * Get a human readable string describing the identifier.
    *
    * @return A string object.
    */
   public String toString()
   {
      // Output is namespace:type:name, for example ns:doc:report. Namespace and type must be
      // non-null, or this throws NullPointerException.
      return describe();
   }

   /** Exception to be thrown if an object Id is not valid. */
   public static class ExNotAnObjectIdentifier extends Throwable {
      /**
       * Extends Throwable, so catch (Exception) misses it. The rejected text is appended.
       */
      public ExNotAnObjectIdentifier(String identifier) {
         super("Invalid object identifier: " + identifier);
      }
   }
}
