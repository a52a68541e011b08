package audio.stream;

/**
 * Time domain transform type 0, the only one Vorbis I has; it carries no data.
 */
public final class ByteCodec extends MediaCodec {

    /**
     * Both methods return this same instance; the transform holds no state.
     */
    public final Object read() {
        return this;
    }

    public final Object write() {
        return this;
    }
}
