package audio.stream;

public class T {
    public String key;
    public int hash;
    public static Class classRef;

    /**
     * The hash is taken once here; a null key throws at this point.
     */
    public T(String key) {
        this.key = key;
        hash = key.hashCode();
    }

    public final int hashCode() {
        return hash;
    }

    public final boolean equals(Object o) {
        if (this != o) {
            if (o != null) {
                Class ref = classRef;
                if (ref == null) {
                    try {
                        ref = Class.forName("audio.stream.T");
                    } catch (ClassNotFoundException t) {
                        throw new NoClassDefFoundError(t.getMessage());
                    }
                    classRef = ref;
                }
                // Only an object whose class is exactly T compares by key, so subclasses are never
                // equal.
                if (ref == o.getClass()) {
                    return key.equals(((T) o).key);
                }
            }
            return false;
        }
        return true;
    }
}
