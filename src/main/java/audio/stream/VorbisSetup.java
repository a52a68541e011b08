/*
 * Plain public decoding fields; only lpc is created on construction.
 */
package audio.stream;

public final class VorbisSetup {

    public int halfBlockSize;
    public int barkMapSize;
    public int order;
    public int[] linearMap;
    public CodebookSet setup;
    public SampleBuffer lpc = new SampleBuffer();
}
