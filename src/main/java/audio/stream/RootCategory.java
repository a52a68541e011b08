/*
 * A LogCategory whose name is always root.
 */
package audio.stream;

public final class RootCategory extends LogCategory {
  public RootCategory(Level level) {
    super("root");
  }
}
