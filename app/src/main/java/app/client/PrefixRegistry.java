/*
 * Keeps one static list of prefixes and tests tag names against it. getPrefixes hands out the live
 * Vector itself, so entries added through it are seen by matchesPrefix.
 */
package app.client;

import java.util.Collection;
import java.util.Vector;

public class PrefixRegistry
{
  public static boolean matchesPrefix(String tagName)
  {
    for (int i = 0; i < prefixes.size(); i++)
    {
      String prefix = (String) prefixes.get(i);
      // The colon is appended so that prefix "x" matches "x:tag" but not "xtag"; with no prefixes
      // registered, every name fails.
      String fullPrefix = prefix + ":";

      if (tagName.startsWith(fullPrefix))
        return true;
    }
    return false;
  }

  /** Returns the active prefixes */
  public static Collection getPrefixes()
  {
    return prefixes;
  }

  /** The active prefixes */
  private static Vector prefixes = new Vector();
}
