/*
 * Caches LogCategory objects by name in a Hashtable. Each category is created on its first lookup,
 * through DefaultCategoryFactory unless the caller passes another factory.
 */
package audio.stream;

import java.util.Hashtable;
import java.util.Vector;

public final class CacheRegistry {
    private CategoryFactory defaultFactory;
    private Vector order;
    public Hashtable cache;
    public LogCategory root;
    public PropertyMap properties;
    public boolean loaded = false;

    public CacheRegistry(LogCategory root) {
        cache = new Hashtable();
        order = new Vector(1);
        this.root = root;
        properties = new PropertyMap();
        defaultFactory = new DefaultCategoryFactory();
    }

    public final LogCategory get(String name) {
        return get(name, defaultFactory);
    }

    public final LogCategory get(String name, CategoryFactory factory) {
        CategoryKey key = new CategoryKey(name);
        // Lookup and insertion happen under the table's lock, so concurrent requests for the same
        // new name get one instance.
        synchronized (cache) {
            Object cached;
            if ((cached = cache.get(key)) == null) {
                LogCategory cat;
                cache.put(key, cat = factory.create(name));
                return cat;
            } else if (cached instanceof LogCategory) {
                return (LogCategory) cached;
            } else if (cached instanceof LazyCategory) {
                LogCategory c;
                cache.put(key, c = factory.create(name));
                return c;
            } else {
                return null;
            }
        }
    }
}
