package audio.stream;

/**
 * A named logging category; one is kept per name.
 */
public class LogCategory {
    public final String name;

    public LogCategory(String name) {
        this.name = name;
    }

    public static LogCategory of(Class c) {
        // Keyed by the class's full name.
        return ServiceLocator.get(c.getName());
    }
}
