package app.client;

/** A token of an XPath expression, linked to the token read after it */

public class Token
{
  public Token next;
  public String image;
  public int kind;
  public int beginLine;
  public int beginColumn;

  @Override
  public String toString()
  {
    // Returns image, which is null until it is set.
    return image;
  }
}
