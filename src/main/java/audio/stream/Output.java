package audio.stream;

/**
 * Bit-level reader over a byte buffer.
 */
public final class Output {

  /**
   * Indexed by bit count: MASKS[n] keeps the low n bits, for n from 0 to 32.
   */
  private static final int[] MASKS = {
      0,
      0x00000001,
      0x00000003,
      0x00000007,
      0x0000000f,
      0x0000001f,
      0x0000003f,
      0x0000007f,
      0x000000ff,
      0x000001ff,
      0x000003ff,
      0x000007ff,
      0x00000fff,
      0x00001fff,
      0x00003fff,
      0x00007fff,
      0x0000ffff,
      0x0001ffff,
      0x0003ffff,
      0x0007ffff,
      0x000fffff,
      0x001fffff,
      0x003fffff,
      0x007fffff,
      0x00ffffff,
      0x01ffffff,
      0x03ffffff,
      0x07ffffff,
      0x0fffffff,
      0x1fffffff,
      0x3fffffff,
      0x7fffffff,
      0xffffffff
  };

  /**
   * The total number of bytes in the packet.
   */
  public int limit = 0;

  /**
   * Pointer of the current byte to read.
   */
  public int byteIndex = 0;

  /**
   * Total bytes read, compared against the limit.
   */
  public int bytesConsumed = 0;

  /**
   * Current position, within a byte.
   */
  public int bitOffset = 0;

  /**
   * The bytes.
   */
  public byte[] buffer = null;

  /**
   * Creates Buffer with default buffer size.
   */
  public final void allocate() {
    // The first byte is zeroed so an initial read returns 0 bits.
    buffer = new byte[256];
    byteIndex = 0;
    buffer[byteIndex] = 0;
    limit = 256;
  }

  /**
   * Reads n bytes into the given array.
   * @param bytes the target array
   * @param n the number of bytes to read
   */
  public final void readBytes(final byte[] bytes, final int n) {
    int i = 0;
    int count = n;
    while (count-- != 0) {
      bytes[i++] = (byte) readBits(8);
    }
  }

  /**
   * Releases the internal buffer array.
   */
  public final void release() {
    buffer = null;
  }

  /**
   * Set source of this Buffer.
   * @param b the source array
   * @param start the start offset
   * @param end the total length of source
   */
  public final void setSource(final byte[] b, final int start, final int end) {
    // limit is compared with bytes consumed since start, so it is a length counted from start.
    byteIndex = start;
    buffer = b;
    bytesConsumed = 0;
    bitOffset = 0;
    limit = end;
  }

  /**
   * Read in count bits without advancing pointer.
   * @param count number of bits to read (1 to 32)
   * @return read integer or -1 for EOF.
   */
  public final int peekBits(final int count) {
    final int mask = MASKS[count];
    final int bits = count + this.bitOffset;
    // With at least 4 bytes left no check is needed; otherwise a read fails if its last byte would
    // reach limit, e.g. consumed 10, limit 12, offset 3, count 8 uses byte 11 and succeeds.
    if ((bytesConsumed + 4) >= limit) {
      if ((bytesConsumed + ((bits - 1) / 8)) >= limit) {
        return -1;
      }
    }
    // Masking with 0xff stops sign extension of negative bytes.
    int value = (buffer[byteIndex] & 0xff) >>> bitOffset;
    if (bits > 8) {
      value |= (buffer[byteIndex + 1] & 0xff) << (8 - bitOffset);
      if (bits > 16) {
        value |= (buffer[byteIndex + 2] & 0xff) << (16 - bitOffset);
        if (bits > 24) {
          value |= (buffer[byteIndex + 3] & 0xff) << (24 - bitOffset);
          if (bits > 32) {
            if (bitOffset != 0) {
              value |= (buffer[byteIndex + 4] & 0xff) << (32 - bitOffset);
            }
          }
        }
      }
    }
    value &= mask;
    return value;
  }

  /**
   * Advance buffer count bits.
   * @param count amount to advance
   */
  public final void skipBits(final int count) {
    // No bounds check; position may move past limit, and later reads return -1.
    final int bits = count + bitOffset;
    byteIndex += (bits / 8);
    bytesConsumed += (bits / 8);
    bitOffset = bits & 7;
  }

  /**
   * Read in count bits an advance pointer.
   * @param count number of bits to read (1 to 32)
   * @return read integer or -1 for EOF.
   */
  public final int readBits(final int count) {
    final int mask = MASKS[count];
    final int bits = count + this.bitOffset;
    if ((bytesConsumed + 4) >= limit) {
      if ((bytesConsumed + ((bits - 1) / 8)) >= limit) {
        // Position still advances on end of data, so every later read also returns -1.
        byteIndex += (bits / 8);
        bytesConsumed += (bits / 8);
        bitOffset = bits & 7;
        return -1;
      }
    }
    int value = (buffer[byteIndex] & 0xff) >>> bitOffset;
    if (bits > 8) {
      value |= (buffer[byteIndex + 1] & 0xff) << (8 - bitOffset);
      if (bits > 16) {
        value |= (buffer[byteIndex + 2] & 0xff) << (16 - bitOffset);
        if (bits > 24) {
          value |= (buffer[byteIndex + 3] & 0xff) << (24 - bitOffset);
          if (bits > 32) {
            if (bitOffset != 0) {
              value |= (buffer[byteIndex + 4] & 0xff) << (32 - bitOffset);
            }
          }
        }
      }
    }
    value &= mask;
    byteIndex += (bits / 8);
    bytesConsumed += (bits / 8);
    bitOffset = bits & 7;
    return value;
  }

  /**
   * Read one bit from buffer.
   * @return 0 or 1 depending on bit read, or -1 for EOF.
   */
  public final int readBit() {
    // Past limit the position still moves one bit and -1 is returned.
    if (bytesConsumed < limit) {
      final int bit = (buffer[byteIndex] >> bitOffset) & 1;
      bitOffset++;
      if (bitOffset > 7) {
        bitOffset = 0;
        byteIndex++;
        bytesConsumed++;
      }
      return bit;
    } else {
      final int bit = 0;
      bitOffset++;
      if (bitOffset > 7) {
        bitOffset = 0;
        byteIndex++;
        bytesConsumed++;
      }
      return -1;
    }
  }

}
