/*
 * Holds a codebook's decoding tree and its first-bits lookup table.
 */
package audio.stream;

public final class HuffmanTree
{
  public int maxBits;
  public int[] entries;
  public int[] lengths;
  public int[] left;
  public int[] right;
}
