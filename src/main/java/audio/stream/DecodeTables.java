package audio.stream;

/**
 * Holder for integer decoding tables.
 */
public final class DecodeTables {

  public int size;

  public int[] map;

  public int[] counts;

  public int[] offsets;

  public int[] lengths;

  public int[] bases;

  public int[][] subTables;

  public int depth;

  public DecodeTables() {
    counts = new int[31];
    offsets = new int[16];
    lengths = new int[16];
    bases = new int[16];
    subTables = new int[16][];
    for (int i = 0; i < subTables.length; i++) {
      subTables[i] = new int[8];
    }
    map = new int[65];
  }

  public final void release() {
    counts = null;
    offsets = null;
    lengths = null;
    bases = null;
    subTables = null;
    map = null;
  }
}
