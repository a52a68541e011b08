package audio.stream;

/**
 * A decoder's view of its PCM output; getQuality() is the sample rate.
 */
public interface AudioSource {
    int getBitrate() throws SourceException;

    int getChannels() throws SourceException;

    int getBitsPerSample() throws SourceException;

    float getQuality() throws SourceException;

    boolean isSeekable() throws SourceException;

    boolean isReady();

    boolean supportsResume() throws SourceException;
}
