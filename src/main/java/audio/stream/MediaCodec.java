package audio.stream;

/**
 * Base class for the time domain transform types listed in types.
 */
public abstract class MediaCodec {

    public static MediaCodec[] types = {new ByteCodec()};

    public abstract Object read();

    public abstract Object write();
}
