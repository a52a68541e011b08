/*
 * Declares what a consumer can ask about a decoder's output format and state; every query except
 * isReady may throw SourceException.
 */
package audio.stream;

/**
 * A decoder's view of its PCM output.
 */
public interface AudioSource {
    int getBitrate() throws SourceException;

    int getChannels() throws SourceException;

    int getBitsPerSample() throws SourceException;

    float getSampleRate() throws SourceException;

    boolean isSeekable() throws SourceException;

    boolean isReady();

    boolean supportsResume() throws SourceException;
}
