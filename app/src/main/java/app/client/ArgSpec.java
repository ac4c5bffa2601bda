/*
 * Holds an argument's variable name, values array, label and options Vector, storing the array and
 * Vector as passed and returning those same references from the getters.
 */
package app.client;

import java.util.Vector;

public class ArgSpec
{
  private String name;
  private String values[];
  private String label;
  private Vector options;

  public ArgSpec(String varName, String values[], String label, Vector options)
  {
    this.name = varName;
    this.values = values;
    this.label = label;
    this.options = options;
  }

  public String getName()
  {
    return name;
  }
  public String getLabel()
  {
    return label;
  }
  public String[] getValues()
  {
    return values;
  }

  public Vector getOptions()
  {
    return options;
  }
}
