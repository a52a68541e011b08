package audio.stream;

public abstract class VorbisCodec {

    public abstract int decodePacket(Bitstream bitstream, Object state);

    public abstract Object decodeHeader(Input info, Output output);

    public abstract Object decodeBlock(Reader reader, Session session, Object state);

    /**
     * Shared mode table with one implementation, created when the class loads.
     */
    public static VorbisCodec[] modes = {new VorbisCodecImpl()};
}
