/*
 * Holds a key, an optional qualifier and a value. toString prints key=value, or
 * key[qualifier]=value when a qualifier is set, e.g. a[b]=c.
 */
package app.client;

public class KeyValue
{
  public String key;
  public String qualifier;
  public String value;

  private KeyValue()
  {
  }

  public KeyValue(String key)
  {
    this.key = key;
  }

  @Override
  public String toString()
  {
    String result = key;
    if (qualifier != null)
      result += "[" + qualifier + "]";
    result += "=" + value;
    return result;
  }
}
