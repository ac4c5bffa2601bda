/*
 * Reads from a byte array between a start offset and a limit, where position and limit are
 * absolute indexes into the array. seek, read and skip move position, while available and
 * remaining both report limit minus position.
 */
package app.client;

import java.io.IOException;

/** An input stream wrapped around a number of bytes */

public class SeekableByteStream extends PositionedInputStream
{
  private int position;
  private byte[] data;
  private int limit;

  public SeekableByteStream(byte[] data)
  {
    this.data = data;
    position = 0;
    limit = data.length;
  }

  public SeekableByteStream(byte[] data, int offset, int len)
  {
    this.data = data;
    position = offset;
    // limit is offset plus len, so 10 bytes of data with offset 2 and len 5 start at 2 with limit
    // 7, and length() then reports 7 rather than 5.
    limit = offset + len;
  }

  @Override
  public boolean isSeekable()
  {
    return true;
  }

  @Override
  public long seek(long pos) throws IOException
  {
    // Seeks are checked against zero and limit, not against the offset, and seeking to limit
    // itself is rejected.
    if (pos < 0 || pos >= limit)
      throw new IOException("Attempt to seek past end of binary stream: seeking to pos " + pos + ", when maxmimum position is: " + (limit - 1));

    position = (int) pos;
    return position;
  }

  @Override
  public int available()
  {
    return limit - position;
  }

  @Override
  public int read()
  {
    if (position == limit)
      return -1;

    byte b = data[position++];

    // Maps a signed byte into the 0 to 255 range, so -1 is returned as 255.
    if (b < 0)
      return 256 + b;

    return b;
  }

  @Override
  public int read(byte[] buf, int start, int len)
  {
    if (position == limit)
      return -1;

    // Clips the request to what is left; e.g. position 5, limit 7 and len 4 copy 2 bytes and
    // return 2.
    if ((position + len) > limit)
      len = limit - position;

    System.arraycopy(data, position, buf, start, len);
    position += len;
    return len;
  }

  @Override
  public long skip(long amount)
  {
    long remaining = remaining();

    if (amount > remaining)
      amount = remaining;

    position += amount;
    return amount;
  }

  @Override
  public long remaining()
  {
    return limit - position;
  }

  @Override
  public long length()
  {
    return limit;
  }
}
