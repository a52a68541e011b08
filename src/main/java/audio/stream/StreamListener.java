/*
 * Callbacks a Producer's listeners receive for start, each data chunk, pause, end and errors.
 */
package audio.stream;

public interface StreamListener {
    void onChunk(Producer producer, DataChunk chunk);

    void onEnd(Producer producer);

    void onError(Producer producer, Throwable th);

    void onPause(Producer producer);

    void onStart(Producer producer);
}
