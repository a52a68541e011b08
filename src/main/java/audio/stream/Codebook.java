/*
 * Parses one codebook from a bit reader, filling codeword lengths and an optional quantized value
 * table, then expands that table into float vectors on request. readCodebook must succeed before
 * decodeVectors, which reuses the entries, dimensions, lookupType, minimum, delta, sequenceP and
 * multiplicands fields it set. The value count comes from lookup1Values or from entries times
 * dimensions, and the packed floats are unpacked by floatUnpack.
 */
package audio.stream;

/**
 * Reads vorbis 'codebooks' from a bit reader.
 */
public final class Codebook {

  /**
   * total codewords.
   */
  public int entries;

  /**
   * length of each codeword.
   */
  public int[] codewordLengths;

  /**
   * Words per lookup. aka VQ dimensions.
   */
  public int dimensions; // vorbis dimensions.

  /**
   * (type = 1 || type = 2) 32 bits Vorbis float: pack.
   */
  public int minimum;
  public int delta; // 32 bits Vorbis float: pack
  /**
   * Bit width of each multiplicand, read as four bits plus one, so 1 to 16.
   */
  public int valueBits;
  /**
   * Nonzero makes each vector element add the previous element's value, giving a running sum.
   */
  public int sequenceP;
  /**
   * 0 means no value table, 1 a lattice shared by all entries, 2 one stored value per element.
   */
  public int lookupType;
  public int[] multiplicands;

  /**
   * Reads in the bulk of codebook used for short format headers.
   * @param opb stream of data to read from.
   * @return zero if successful; -1 in case of unexpected EOF
   */
  public final int readCodebook(final Output opb) {
    int val;
    int k;

    // A fixed 24-bit sync value must lead the codebook; anything else, including -1 at end of
    // data, is rejected.
    if (opb.readBits(24) != 0x564342) {
      return -1;
    }
    dimensions = opb.readBits(16);
    entries = opb.readBits(24);
    if (entries == -1) {
      return -1;
    }
    // Keeps entries times dimensions below 2^24; 16 dimensions (5 bits) with 2^20 entries (21
    // bits) total 26 and fail.
    if (ilog(dimensions) + ilog(entries) > 24) {
      return -1;
    }
    switch (opb.readBits(1)) {
      case 0:
        codewordLengths = new int[entries];
        // Sparse form: each entry has a presence bit first, and absent entries get length 0.
        if (opb.readBits(1) != 0) {
          for (int i = 0; i < entries; i++) {
            if (opb.readBits(1) != 0) {
              val = opb.readBits(5);
              if (val == -1) {
                return -1;
              }
              codewordLengths[i] = val + 1;
            } else {
              codewordLengths[i] = 0;
            }
          }
        } else {
          for (int i = 0; i < entries; i++) {
            val = opb.readBits(5);
            if (val == -1) {
              return -1;
            }
            codewordLengths[i] = val + 1;
          }
        }
        break;
      case 1:
        k = 0;
        // Ordered form: lengths rise by one per run, each run size read in ilog(remaining) bits.
        // With 5 entries and start 2, a run of 2 in 3 bits covers entries 0-1, then a run of 3 in
        // 2 bits gives entries 2-4 length 3.
        int length = opb.readBits(5) + 1;
        codewordLengths = new int[entries];
        while (k < entries) {
          final int num = opb.readBits(ilog(entries - k));
          // Zero-size runs only raise the length, so this check eventually ends them.
          if (num == -1 || length > 32 || num > entries - k) {
            return -1;
          }
          for (int i = 0; i < num; i++) {
            codewordLengths[k] = length;
            k++;
          }
          length++;
        }
        break;
      default:
        return -1;
    }

    lookupType = opb.readBits(4);
    switch (lookupType) {
      case 0:
        return 0;
      case 1:
      case 2:
        minimum = opb.readBits(32);
        delta = opb.readBits(32);
        valueBits = opb.readBits(4) + 1;
        sequenceP = opb.readBits(1);
        // Rejected before lookup1Values takes the dimensions-th root of entries.
        if (dimensions == 0) {
          return -1;
        }
        int lookupvals = 0;
        if (lookupType == 1) {
          lookupvals = lookup1Values();
        } else if (lookupType == 2) {
          lookupvals = entries * dimensions;
        }
        if (lookupvals <= 0) {
          return -1;
        }
        multiplicands = new int[lookupvals];
        for (int i = 0; i < lookupvals; i++) {
          multiplicands[i] = opb.readBits(valueBits);
        }
        // Past the limit every read returns -1, so a table cut short ends in -1.
        if (multiplicands[lookupvals - 1] == -1) {
          return -1;
        }
        break;
      default:
        return -1;
    }
    return 0;
  }

  /**
   * Largest value whose dimensions-th power fits in entries, correcting the floating root by
   * single steps; 100 entries and 2 dimensions give 10.
   */
  private int lookup1Values() {
    int ret = (int) Math.floor(Math.pow(entries, 1.0 / dimensions));
    while (true) {
      int acc = 1;
      int acc1 = 1;
      for (int i = 0; i < dimensions; i++) {
        acc *= ret;
        acc1 *= ret + 1;
      }
      if (acc <= entries && acc1 > entries) {
        return ret;
      } else if (acc > entries) {
        ret--;
      } else {
        ret++;
      }
    }
  }

  /**
   * Unpacks the codebook's value vectors.
   * @return the vectors, or null if the codebook has no lookup table.
   */
  public final float[] decodeVectors() {
    if (lookupType != 1 && lookupType != 2) {
      return null;
    }
    final float mindel = floatUnpack(minimum);
    final float delta = floatUnpack(this.delta);
    final float[] r = new float[this.entries * this.dimensions];
    switch (lookupType) {
      case 1:
        /* packed values */
        {
          final int quantvals = lookup1Values();
          for (int rI = 0; rI < this.entries; rI++) {
            float last = 0.F;
            int indexdiv = 1;
            for (int j = 0; j < this.dimensions; j++) {
              // Entry number read as base-quantvals digits; with quantvals 3, entry 5 picks 2 then
              // 1.
              final int index = (rI / indexdiv) % quantvals;
              final float val = Math.abs(multiplicands[index]) * delta + mindel + last;
              if (sequenceP != 0) {
                last = val;
              }
              r[rI * this.dimensions + j] = val;
              indexdiv *= quantvals;
            }
          }
        }
        break;
      case 2:
        /* 1 to 1 mapping */
        for (int i = 0; i < this.entries; i++) {
          float last = 0.F;
          for (int j = 0; j < this.dimensions; j++) {
            final float val = Math.abs(multiplicands[i * this.dimensions + j]) * delta + mindel + last;
            if (sequenceP != 0) {
              last = val;
            }
            r[i * this.dimensions + j] = val;
          }
        }
        break;
      default:
        break;
    }
    return r;
  }

  /**
   * Bits up to the highest set bit: 0 gives 0, 7 gives 3, 8 gives 4.
   */
  private static int ilog(int x) {
    int ret = 0;
    while (x != 0) {
      ret++;
      x >>>= 1;
    }
    return (ret);
  }

  /**
   * Value is mantissa times 2^(exponent - 788), negated if the top bit is set; exponent 788,
   * mantissa 1 gives 1.0.
   */
  private static float floatUnpack(final int x) {
    final int mntp = x & 0x1fffff; // 21 bit
    final float me = ((x & 0x7fe00000) >>> 21); // 10 bits
    float mnt = mntp;
    if ((x & 0x80000000) != 0) {
      mnt = -mnt;
    }
    return ldexp(mnt, (int) me - 20 - 768);
  }

  private static float ldexp(final float x, final int e) {
    return (float) (x * Math.pow(2, e));
  }

}
