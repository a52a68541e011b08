/*
 * Creates a new LogCategory for every requested name.
 */
package audio.stream;

public final class DefaultCategoryFactory implements CategoryFactory {
  public final LogCategory create(String name) {
    return new LogCategory(name);
  }
}
