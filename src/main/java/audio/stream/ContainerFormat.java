package audio.stream;

/**
 * Base class for the residue types listed in types, in the order 0, 1, 2.
 */
public abstract class ContainerFormat {

    public static ContainerFormat[] types = {new Mp3Format(), new AacFormat(), new OggFormat()};

    public abstract int decodeFrames(Bitstream bitstream, Object data, float[][] buffers, int[] flags, int channels);

    public abstract Object parseBody(Reader reader, Session state, Object data);

    public abstract Object parseHeader(Input input, Output output);
}
