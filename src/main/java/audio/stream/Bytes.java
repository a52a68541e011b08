/*
 * Empty final class with no fields, methods or behaviour.
 */
package audio.stream;

public final class Bytes {
}
