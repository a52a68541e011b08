package audio.stream;

/**
 * Residue setup: the coded range, partition size, classifications, the classification book and
 * the book of each classification in each pass (-1 where a pass has none).
 */
public final class VorbisInfo {
    public int begin;
    public int end;
    public int partitionSize;
    public int classifications;
    /**
     * The codebook used to decode each partition's classification.
     */
    public int classbook;
    public int[][] books;
}
