package arc.object;

public class IdentifierType implements Comparable
{
   private String name;
   
   public String getName()
   {
      return name;
   }
   
   /**
    * Compare this class name to another.
    *
    * @param type The Type class to compare to.
    *
    * @return The comparison of the two names.
    */
   public int compareNames(IdentifierType type)
   {
      return getName().compareTo(type.getName());
   }
   
   /**
    * Orders by name. A non-IdentifierType argument throws ClassCastException, and a null name on
    * either side throws NullPointerException.
    */
   public int compareTo(Object o)
   {
      return compareNames((IdentifierType) o);
   }
}
