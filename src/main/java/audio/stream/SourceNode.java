/*
 * A Producer subtype that declares no members of its own.
 */
package audio.stream;

public interface SourceNode extends Producer {
}
