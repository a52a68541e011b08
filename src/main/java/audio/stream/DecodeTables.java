/*
 * Holds integer decoding tables at fixed capacities: 31 partition classes, 16 classes with 8
 * subclass books each, and 65 x-list entries. release() nulls every array, after which the object
 * must not be used.
 */
package audio.stream;

/**
 * Holder for integer decoding tables.
 */
public final class DecodeTables {

  public int partitions;

  public int[] xList;

  public int[] partitionClasses;

  public int[] classDimensions;

  public int[] classSubclasses;

  public int[] classMasterbooks;

  public int[][] subclassBooks;

  public int multiplier;

  public DecodeTables() {
    partitionClasses = new int[31];
    classDimensions = new int[16];
    classSubclasses = new int[16];
    classMasterbooks = new int[16];
    subclassBooks = new int[16][];
    for (int i = 0; i < subclassBooks.length; i++) {
      subclassBooks[i] = new int[8];
    }
    xList = new int[65];
  }

  public final void release() {
    partitionClasses = null;
    classDimensions = null;
    classSubclasses = null;
    classMasterbooks = null;
    subclassBooks = null;
    xList = null;
  }
}
