/*
 * Checked exception type that declares no fields or constructors of its own.
 */
package audio.stream;

public final class SourceException extends Exception {
}
