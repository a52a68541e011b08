/*
 * A single method builds a LogCategory from a name.
 */
package audio.stream;

public interface CategoryFactory {
    LogCategory create(String name);
}
