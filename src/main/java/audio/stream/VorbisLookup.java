package audio.stream;

public final class VorbisLookup {

    /**
     * These arrays have fixed sizes here: 65 slots per entry table and 63 for offsets and indexes.
     */
    public int[] entryLengths = new int[65];
    public int[] codewords = new int[65];
    public int[] values = new int[65];
    public int[] offsets = new int[63];
    public int[] indexes = new int[63];
    public int count;
    public int usedCount;
    public int maximum;
    public DecodeTables decoder;
}
