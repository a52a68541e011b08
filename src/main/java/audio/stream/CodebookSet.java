package audio.stream;

/**
 * Floor type 0 setup: LPC order, rate, bark map size, amplitude bits and offset, and its books.
 */
public final class CodebookSet {
    public int order;
    public int rate;
    public int barkMapSize;
    public int amplitudeBits;
    public int amplitudeOffset;
    public int bookCount;
    public int[] books = new int[16];
}
