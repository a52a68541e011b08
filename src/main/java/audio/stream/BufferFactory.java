/*
 * Creates a TrackBuffer that runs on the given context and reads from the given producer.
 */
package audio.stream;

public final class BufferFactory {

    public static TrackBuffer newBuffer(Context handle, Producer contributor) {
        return new TrackBuffer(handle, contributor);
    }
}
