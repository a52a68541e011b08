package audio.stream;

public final class VorbisSetup {

    public int rate;
    public int channels;
    public int bitrate;
    public int[] bands;
    public CodebookSet codec;
    /**
     * Every setup gets its own SampleBuffer when constructed.
     */
    public SampleBuffer pcmState = new SampleBuffer();
}
