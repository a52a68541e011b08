/*
 * Hashtable key for a category name, with the hash taken once from the name. Two keys are equal
 * only when both are exactly CategoryKey and their names match.
 */
package audio.stream;

public class CategoryKey {
    public String key;
    public int hash;
    public static Class classRef;

    public CategoryKey(String key) {
        this.key = key;
        // The name must not be null; otherwise hashCode throws NullPointerException in the
        // constructor.
        hash = key.hashCode();
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o != null) {
                // The class reference is resolved on the first comparison with another object and
                // cached in the static field.
                Class ref = classRef;
                if (ref == null) {
                    try {
                        ref = Class.forName("audio.stream.CategoryKey");
                    } catch (ClassNotFoundException t) {
                        throw new NoClassDefFoundError(t.getMessage());
                    }
                    classRef = ref;
                }
                // Only an object whose class is exactly CategoryKey compares by key, so subclasses
                // are never equal.
                if (ref == o.getClass()) {
                    return key.equals(((CategoryKey) o).key);
                }
            }
            return false;
        }
        return true;
    }
}
