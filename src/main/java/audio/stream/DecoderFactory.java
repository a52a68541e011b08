package audio.stream;

/**
 * Creates Decoder instances.
 */
public final class DecoderFactory {

    public static x newDecoder(Context handle, Producer contributor) {
        return new x(handle, contributor);
    }
}
