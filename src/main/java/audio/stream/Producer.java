/*
 * A lifecycle object that also lets stream listeners be added and removed.
 */
package audio.stream;

public interface Producer extends StreamLifecycle {
    void addListener(StreamListener streamListener);

    boolean removeListener(StreamListener streamListener);
}
