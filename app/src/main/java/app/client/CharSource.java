/*
 * Supplies a fixed password, and every call returns the same shared char array.
 */
package app.client;

public class CharSource implements PasswordProvider
{
  private final static char[] chars = "<password>".toCharArray();
  public char[] getPassword()
    {
      return chars;
    }

}
