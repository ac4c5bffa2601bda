package app.client;

/** A node in a hierarchical tree */

public class TreeNode
{
  public TreeNode parent;
  public String text;
  public int start;
  public int end;
  public int depth;

  @Override
  public String toString()
  {
    // Returns text, which is null until it is set.
    return text;
  }
}
