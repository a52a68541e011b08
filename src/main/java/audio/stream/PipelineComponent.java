/*
 * Marker interface that adds nothing to Producer's listener and lifecycle methods.
 */
package audio.stream;

public interface PipelineComponent extends Producer {
}
