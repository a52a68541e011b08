package audio.stream;

/**
 * A cache entry that stands for a category not made yet; CacheRegistry replaces it on lookup.
 */
public final class LazyCategory {
}
