package audio.stream;

/**
 * The life of a pipeline element: start (or resume), pause, stop for good, halt, and the
 * ready-for-more signal that travels upstream.
 */
public interface StreamLifecycle {
    void start();

    void pause();

    /**
     * A stopped element is not resumed. Pause is the call to use for that.
     */
    void stop();

    void halt();

    void requestData();
}
