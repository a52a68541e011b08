package audio.stream;

/**
 * Audio data implementation class.
 *
 */
public final class StreamData implements DataChunk
{
  private byte[]               buffer;

  private int                  length;
  private long           timestamp;
  private boolean              valid;

  /**
   * Creates an empty chunk that is not yet valid.
   */
  public StreamData()
  {
    // Starts at 51200 bytes. fill replaces the buffer only with a larger one, so it never shrinks.
    buffer = new byte[51200];
    length = 0;
    timestamp = 0L;
    valid = false;
  }

  /**
   * Resets the stored data elements. The buffer contents are not cleared.
   */
  public final void reset()
  {
    // After reset, read, size and getTimestamp throw until the next fill.
    valid = false;
    length = 0;
    timestamp = 0L;
  }

  /**
   * Sets this element's value.
   *
   * @param data     The value of data
   * @param start    The value of start
   * @param length   The value of length
   * @param time     The value of time
   */
  public final void fill(byte[] data, int start, int length, long time)
  {
    int wl = length;
    if (wl > this.buffer.length)
      this.buffer = new byte[wl];
    this.length = wl;
    this.timestamp = time;

    // Copies length bytes from data at start, so start + length must stay within data.
    System.arraycopy(data, start, this.buffer, 0, length);
    valid = true;
  }

  /**
   * Copies from position start of this chunk to offset in data, clamped to both what is stored and
   * what data can hold. With 100 stored bytes, start 90 and length 20, only 10 bytes are copied.
   */
  public final int read(byte[] data, int start, int offset, int length)
  {
    if (!valid)
      throw new RuntimeException("A dead StreamData has been touched.") {};
    if (start + length > this.length)
      length = this.length - start;
    if (offset + length > data.length)
      length = data.length - offset;

    if (start + length < 0)
      throw new IndexOutOfBoundsException("position + length < 0");

    if (offset + length < 0)
      throw new IndexOutOfBoundsException("offset + length < 0");

    System.arraycopy(buffer, start, data, offset, length);
    return length;
  }

  /**
   * Returns the amount of stored information.
   *
   * @return     The size value
   */
  public final int size()
  {
    if (!valid)
      throw new RuntimeException("A dead StreamData has been touched.") {};

    return length;
  }

  /**
   * Returns the timestamp for this chunk.
   *
   * @return     The timestamp value
   */
  public final long getTimestamp()
  {
    if (!valid)
      throw new RuntimeException("A dead StreamData has been touched.") {};

    return timestamp;
  }
}
