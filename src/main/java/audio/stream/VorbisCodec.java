package audio.stream;

public abstract class VorbisCodec {

    public abstract int decodePacket(Bitstream bitstream, Object state);

    public abstract Object decodeHeader(Input info, Output output);

    public abstract Object decodeBlock(Reader reader, Session session, Object state);

    /**
     * The mapping types, created when the class loads: only type 0.
     */
    public static VorbisCodec[] types = {new VorbisCodecImpl()};
}
