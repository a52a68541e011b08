/*
 * Creates a Decoder bound to the given context that reads from the given producer.
 */
package audio.stream;

public final class DecoderFactory {

    public static Decoder newDecoder(Context handle, Producer contributor) {
        return new Decoder(handle, contributor);
    }
}
