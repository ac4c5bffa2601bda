package app.client;

/** The growing byte buffer of an XML document: a ByteArrayBuffer. */
public class ExpandingBuffer extends ByteArrayBuffer
{
  public ExpandingBuffer(int initialSize)
  {
    super(initialSize);
  }
}
