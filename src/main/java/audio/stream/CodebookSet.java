package audio.stream;

/**
 * Floor type 0 setup: LPC order, rate, bark map size, amplitude bits and offset, and its books.
 */
public final class CodebookSet {
    public int partitions;
    public int blockSize;
    public int pcmLength;
    public int amplitudeBits;
    public int amplitudeDb;
    public int classCount;
    public int[] classes = new int[16];
}
