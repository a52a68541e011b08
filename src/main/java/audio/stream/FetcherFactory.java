package audio.stream;

public final class FetcherFactory {
    /**
     * Returns a new fetcher on every call; nothing is cached.
     */
    public static UrlFetcher create(String url, Context st) {
        return new UrlFetcher(url, st);
    }
}
