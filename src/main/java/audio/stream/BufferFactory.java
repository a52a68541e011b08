package audio.stream;

/**
 * Creates TrackBuffer instances.
 */
public final class BufferFactory {

    public static TrackBuffer newBuffer(TaskHandle handle, Producer contributor) {
        return new TrackBuffer(handle, contributor);
    }
}
