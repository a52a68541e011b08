package audio.stream;

/**
 * Base class for the formats listed in containers, in the order Mp3, Aac, Ogg.
 */
public abstract class ContainerFormat {

    public static ContainerFormat[] containers = {new Mp3Format(), new AacFormat(), new OggFormat()};

    public abstract int decodeFrames(Bitstream bitstream, Object data, float[][] buffers, int[] flags, int channels);

    public abstract Object parseBody(Reader reader, Session state, Object data);

    public abstract Object parseHeader(Input input, Output output);
}
