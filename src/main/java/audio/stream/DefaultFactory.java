package audio.stream;

public final class DefaultFactory {
    /**
     * Each call builds a new LogSink, so callers never share one.
     */
    public static LogSink create() {
        return new LogSink();
    }
}
