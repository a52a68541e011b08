/*
 * Keeps a mutable name and an enabled flag that starts true. Static initialisation resolves the
 * class named sof.C once and stores its name. If that class cannot be found, loading fails with
 * NoClassDefFoundError.
 */
package audio.stream;

public class C {
    public String name;
    private static final String className;
    public boolean enabled = true;
    public static Class classRef;

    static {
        Class v = classRef;
        if (v == null) {
            try {
                v = Class.forName("sof.C");
            } catch (ClassNotFoundException t) {
                throw new NoClassDefFoundError(t.getMessage());
            }
            classRef = v;
        }
        className = v.getName();
    }

    public C(String name) {
        this.name = name;
    }
}
