/*
 * Collects written bytes in a growable array whose fill level is count. reset rewinds count to
 * zero and keeps the existing array unless a larger one is asked for, and toByteArray copies out
 * only the first count bytes.
 */
package app.client;

import java.io.OutputStream;

/** Like a ByteArrayOutputStream, but with a buffer that can be reset and reused */

public class ByteArrayBuffer extends OutputStream
{
  private byte[] buffer;
  private int count;

  public ByteArrayBuffer(int initialSize)
  {
    // An initialSize of -1 selects a default capacity of 32 bytes.
    if (initialSize == -1)
      buffer = new byte[32];
    else
      buffer = new byte[initialSize];
    count = 0;
  }

  public void reset(int initialSize)
  {
    count = 0;

    if (buffer.length < initialSize)
      buffer = new byte[initialSize];
  }

  public byte[] toByteArray()
  {
    byte[] result = new byte[size()];
    System.arraycopy(buffer, 0, result, 0, size());
    return result;
  }

  public int size()
  {
    return count;
  }

  @Override
  public void write(int b)
  {
    if (count == buffer.length)
      grow(32);

    buffer[count++] = (byte) b;
  }

  @Override
  public void write(byte[] array, int start, int len)
  {
    // The test uses >=, so a write that would exactly fill the array still grows it. For example,
    // capacity 32, count 30 and len 10 give growth 8, which is raised to 32, for a new capacity of
    // 64.
    if ((count + len) >= buffer.length)
    {
      int growth = count + len - buffer.length;

      if (growth < 32)
        growth = 32;

      grow(growth);
    }

    System.arraycopy(array, start, buffer, count, len);
    count += len;
  }

  private void grow(int size)
  {
    byte[] oldBuffer = buffer;
    byte[] newBuffer = new byte[oldBuffer.length + size];
    System.arraycopy(oldBuffer, 0, newBuffer, 0, oldBuffer.length);
    buffer = newBuffer;
  }
}
