/*
 * Builds a new UrlFetcher from the given name and context on each call.
 */
package audio.stream;

public final class FetcherFactory {
    public static UrlFetcher create(String name, Context context) {
        return new UrlFetcher(name, context);
    }
}
