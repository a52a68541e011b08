/*
 * Creates a TaskExecutor, whose constructor starts its worker thread at once.
 */
package audio.stream;

public final class ExecutorFactory {

    public static TaskExecutor newExecutor() {
        return new TaskExecutor();
    }
}
