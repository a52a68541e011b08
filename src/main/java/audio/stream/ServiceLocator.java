/*
 * Static entry point whose class initialiser builds one CacheRegistry rooted at a DEBUG
 * RootCategory; get resolves names through that registry.
 */
package audio.stream;

public final class ServiceLocator {
    private static ResourceHolder instance;

    static {
        CacheRegistry registry = new CacheRegistry(new RootCategory(Level.DEBUG));
        instance = new ResourceHolder(registry);
    }

    public static LogCategory get(String name) {
        return instance.getResource().get(name);
    }
}
