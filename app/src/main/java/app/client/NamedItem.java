package app.client;

/** An item is something that has a name, which in this implementation 
  * is just a label */

public class NamedItem implements Comparable
{
  private String name;

  public String getName()
  {
    return name;
  }

  @Override
  public String toString()
  {
    return getName();
  }

  /**
   * Orders by String.compareTo, which is case-sensitive, so "B" sorts before "a". A null name
   * throws.
   */
  public int compareName(NamedItem item)
  {
    return getName().compareTo(item.getName());
  }

  @Override
  public int compareTo(Object obj)
  {
    // Comparing against anything but a NamedItem throws ClassCastException.
    NamedItem item = (NamedItem) obj;
    return compareName(item);
  }
}
