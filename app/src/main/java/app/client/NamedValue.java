/*
 * Holds one name and value pair for an XmlElement. The name is split at its first colon into a
 * full and a local name, and the value is turned into text either by toString or by the formatter
 * of an OptionalElement passed to formatValue.
 */
package app.client;

/** A name value object that can be used as a member of an XmlElement */

public class NamedValue extends XmlNode
{
  private XmlElement owner;
  private String fullName;
  private String localName;
  private Object value;

  public NamedValue(String name, Object value)
  {
    owner = null;
    parseName(name);
    this.value = value;
  }

  @Override
  public boolean equals(Object o)
  {
    NamedValue other = (NamedValue) o;

    if (!getFullName().equals(other.getFullName()))
      return false;

    // Values are compared as their unformatted toString text, so two different objects with the
    // same text count as equal.
    if (!StringEscapes.nullSafeEquals(getValue(), other.getValue()))
      return false;

    return true;
  }

  private void parseName(String name)
  {
    // For "ns:item" the local name becomes "item" and the full name stays "ns:item"; without a
    // colon both are the whole name.
    int c = name.indexOf(':');

    if (c == -1)
    {
      localName = name;
      fullName = name;
    }

    else
    {
      localName = name.substring(c + 1);
      fullName = name;
    }
  }

  public String getFullName()
  {
    return fullName;
  }

  @Override
  public String getName()
  {
    return localName;
  }

  @Override
  public String getValue()
  {
    return formatValue(null);
  }

  public String formatValue(OptionalElement schemaElement)
  {
    if (value == null)
      return null;

    if (schemaElement == null)
    {
      return value.toString();
    }
    else
    {
      // Any failure in the formatter, even an Error, falls back to toString instead of
      // propagating.
      try
      {
        return schemaElement.getFormatter().format(value);
      }
      catch (Throwable t)
      {
        return value.toString();
      }
    }
  }

  public void setValue(String value)
  {
    this.value = value;
  }

  @Override
  public String toString()
  {
    // Uses the local name, so "ns:item" with value 5 prints as item="5", and a null value prints
    // as item="null".
    return getName() + "=\"" + getValue() + "\"";
  }

  protected void setOwner(XmlElement element)
  {
    owner = element;
  }
}
