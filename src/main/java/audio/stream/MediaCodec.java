package audio.stream;

/**
 * Base class for the codecs listed in codecs.
 */
public abstract class MediaCodec {

    public static MediaCodec[] codecs = {new ByteCodec()};

    public abstract Object read();

    public abstract Object write();
}
