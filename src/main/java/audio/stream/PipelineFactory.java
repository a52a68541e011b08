/*
 * Creates a StreamPipeline from a name, a location string and the executor that it and its parts
 * schedule on.
 */
package audio.stream;

public final class PipelineFactory {

    public static StreamPipeline newPipeline(String name, String location, TaskExecutor executor) {
        return new StreamPipeline(name, location, executor);
    }
}
