/*
 * Decodes entries of one codebook from a bit source and turns each entry into a vector of floats.
 * init copies the sizes from a Codebook, takes its value table and builds a HuffmanTree; it must
 * succeed before any decode call, because every decode method reads entries through readEntry.
 * Entry e stands for the dimensions values starting at valueTable[e * dimensions], and the decode
 * methods differ only in where those values go. Each returns -1 when a read fails and 0 otherwise.
 */
package audio.stream;

public final class CodebookDecoder
{
  private int[] codewords = new int[15];
  public int entries;
  public int dimensions;
  public float[] valueTable;
  public Codebook header = new Codebook();
  public HuffmanTree tree;

  public final synchronized int decodeAdd(float[] out, int offset, Output bits, int count)
  {
    // Vector k's n-th value lands at offset + n*step + k: with count 8 and dimensions 2, step is 4
    // and the four first values fill offset to offset+3. All entries are read before any addition,
    // so a -1 return leaves out untouched.
    int step = count / this.dimensions;
    if (this.codewords.length < step)
      this.codewords = new int[step];
    for (int k = 0; k < step; k++)
    {
      int entry = readEntry(bits);
      if (entry == -1)
        return -1;
      this.codewords[k] = (entry * this.dimensions);
    }
    int n = 0;
    int pos = 0;
    while (n < this.dimensions)
    {
      for (int k = 0; k < step; k++)
        out[(offset + pos + k)] += this.valueTable[(this.codewords[k] + n)];
      n++;
      pos += step;
    }
    return 0;
  }

  public final int decodeVector(float[] out, int offset, Output bits, int count)
  {
    if (this.dimensions > 8)
    {
      int pos = 0;
      while (pos < count)
      {
        int entry = readEntry(bits);
        if (entry == -1)
          return -1;
        int base = entry * this.dimensions;
        int k = 0;
        while (k < this.dimensions)
          out[(offset + pos++)] += this.valueTable[(base + k++)];
      }
      return 0;
    }
    // For up to eight dimensions the switch falls through to add dimensions - 1 values, and the
    // line after it adds the last one.
    int pos = 0;
    while (pos < count)
    {
      int entry = readEntry(bits);
      if (entry == -1)
        return -1;
      int base = entry * this.dimensions;
      int k = 0;
      // Unrolled for small dimensions; the last value is added after the switch.
      switch (this.dimensions)
      {
      case 1:
        break;
      case 8:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
      case 7:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
      case 6:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
      case 5:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
      case 4:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
      case 3:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
      case 2:
        out[(offset + pos++)] += this.valueTable[(base + k++)];
        break;
      default:
        continue;
      }
      out[(offset + pos++)] += this.valueTable[(base + k)];
    }
    return 0;
  }

  public final int decodeSet(float[] out, int offset, Output bits, int count)
  {
    int i = 0;
    int j = 0;
    while (i < count)
    {
      int entry = readEntry(bits);
      if (entry == -1)
        return -1;
      int base = entry * this.dimensions;
      int n = 0;
      while (n < this.dimensions)
      {
        // Overwrites instead of adding, unlike the other decode methods.
        out[(offset + j)] = this.valueTable[(base + n)];
        n++;
        j++;
      }
      i += this.dimensions;
    }
    return 0;
  }

  public final int decodeInterleaved(float[][] out, int offset, int channels, Output bits, int count)
  {
    int channel = 0;
    // Values go round-robin over the channels, and j advances after each full round: two channels
    // and a 4-value vector fill out[0][j], out[1][j], out[0][j+1], out[1][j+1]. The end test runs
    // only between vectors.
    for (int j = offset / channels; j < (offset + count) / channels; )
    {
      int entry = readEntry(bits);
      if (entry == -1)
        return -1;
      int base = entry * this.dimensions;
      for (int k = 0; k < this.dimensions; )
      {
        out[(channel++)][j] += this.valueTable[(base + k)];
        if (channel != channels)
        {
          k++;
        }
        else
        {
          channel = 0;
          j++;
          k++;
        }
      }
    }
    return 0;
  }

  public final int readEntry(Output bits)
  {
    HuffmanTree huffmanTree = this.tree;
    // The next maxBits bits index the lookup table. A result of zero or below is a leaf holding
    // minus the entry, which is returned after skipping just its code length; a positive result is
    // an internal node from which the bitwise walk continues. A negative peek starts the walk at
    // the root.
    int peeked = bits.peekBits(huffmanTree.maxBits);
    int node = 0;
    if (peeked >= 0)
    {
      node = huffmanTree.entries[peeked];
      bits.skipBits(huffmanTree.lengths[peeked]);
      if (node <= 0)
        return -node;
    }
    do
    {
      switch (bits.readBit())
      {
      case 0:
        node = huffmanTree.left[node];
        break;
      case 1:
        node = huffmanTree.right[node];
        break;
      default:
        return -1;
      }
    }
    while (node > 0);
    return -node;
  }

  public final int init(Codebook codebook)
  {
    this.header = codebook;
    this.entries = codebook.entries;
    this.dimensions = codebook.dimensions;
    this.valueTable = codebook.decodeVectors();
    this.tree = buildTree();
    if (this.tree == null)
      return -1;
    return 0;
  }

  private static int[] computeCodewords(int[] lengths, int count)
  {
    // nextCode[l] is the next free code of length l, most significant bit first. Lengths {1, 2, 2}
    // give 0, 10 and 11; a fourth length-2 entry would get 100, which overflows two bits, so null
    // is returned.
    int[] nextCode = new int[33];
    int[] codes = new int[count];
    for (int j = 0; j < count; j++)
    {
      int length = lengths[j];
      if (length > 0)
      {
        // The length < 32 test below is needed because Java masks shift counts to five bits, so
        // code >>> 32 would not shift at all.
        int code = nextCode[length];
        // An over-populated length set yields no valid codes.
        if ((length < 32) && (code >>> length != 0))
          return null;
        codes[j] = code;
        int l = length;
        while (l > 0)
        {
          if ((nextCode[l] & 0x1) == 0)
          {
            nextCode[l] += 1;
            l--;
            continue;
          }
          if (l == 1)
            nextCode[1] += 1;
          else
            nextCode[l] = (nextCode[(l - 1)] << 1);
          break;
        }
        // Longer lengths whose next code still sits under the code just taken are moved under the
        // updated shorter codes.
        for (int k = length + 1; (k < 33) && (nextCode[k] >>> 1 == code); k++)
        {
          code = nextCode[k];
          nextCode[k] = (nextCode[(k - 1)] << 1);
        }
      }
    }
    // Reverse the bit order of each code.
    for (int j = 0; j < count; j++)
    {
      // Reversal puts a code's first bit in bit 0, the order in which readEntry reads bits and the
      // lookup table is indexed.
      int reversed = 0;
      for (int bit = 0; bit < lengths[j]; bit++)
      {
        reversed <<= 1;
        reversed |= codes[j] >>> bit & 0x1;
      }
      codes[j] = reversed;
    }
    return codes;
  }

  private HuffmanTree buildTree()
  {
    int top = 0;
    HuffmanTree huffmanTree = new HuffmanTree();
    // Internal child nodes get positive indexes handed out from top; a leaf child is stored as
    // minus its entry number.
    int[] left = huffmanTree.left = new int[2 * this.entries];
    int[] right = huffmanTree.right = new int[2 * this.entries];
    int[] codes = computeCodewords(this.header.codewordLengths, this.header.entries);
    if (codes == null)
      return null;
    for (int i = 0; i < this.entries; i++)
    {
      if (this.header.codewordLengths[i] <= 0)
        continue;
      int node = 0;
      int bit;
      for (bit = 0; bit < this.header.codewordLengths[i] - 1; bit++)
      {
        if ((codes[i] >>> bit & 0x1) == 0)
        {
          if (left[node] == 0)
          {
            top++;
            left[node] = top;
          }
          node = left[node];
        }
        else
        {
          if (right[node] == 0)
          {
            top++;
            right[node] = top;
          }
          node = right[node];
        }
      }
      if ((codes[i] >>> bit & 0x1) == 0)
        left[node] = (-i);
      else
        right[node] = (-i);
    }
    // The table width is at least 5 bits; 4096 entries give ilog 13, so 9 bits and a 512-slot
    // table.
    huffmanTree.maxBits = (ilog(this.entries) - 4);
    if (huffmanTree.maxBits < 5)
      huffmanTree.maxBits = 5;
    int tableSize = 1 << huffmanTree.maxBits;
    huffmanTree.entries = new int[tableSize];
    huffmanTree.lengths = new int[tableSize];
    // Lookup table for the first maxBits bits of a code.
    for (int i = 0; i < tableSize; i++)
    {
      int node = 0;
      int depth;
      // Follows the low bits of i, lowest first, until it reaches a leaf or maxBits; entries keeps
      // the node reached and lengths the number of bits used.
      for (depth = 0; (depth < huffmanTree.maxBits) && ((node > 0) || (depth == 0)); depth++)
      {
        if ((i & 1 << depth) != 0)
          node = right[node];
        else
          node = left[node];
      }
      huffmanTree.entries[i] = node;
      huffmanTree.lengths[i] = depth;
    }
    return huffmanTree;
  }

  private static int ilog(int iNum)
  {
    int iRet = 0;
    while (iNum != 0)
    {
      iRet++;
      iNum >>>= 1;
    }
    return iRet;
  }
}
