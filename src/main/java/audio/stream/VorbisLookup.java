package audio.stream;

public final class VorbisLookup {

    /**
     * These arrays have fixed sizes here: 65 slots per entry table and 63 for the neighbours.
     */
    public int[] sortedPoints = new int[65];
    public int[] codewords = new int[65];
    public int[] values = new int[65];
    public int[] highNeighbours = new int[63];
    public int[] lowNeighbours = new int[63];
    public int points;
    public int xRange;
    public int yRange;
    public DecodeTables setup;
}
