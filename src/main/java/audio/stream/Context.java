/*
 * Pairs a TaskExecutor with a name so callers can queue Runnables on it; the one-argument
 * schedule() always asks for a 50 ms delay.
 */
package audio.stream;

public final class Context {

    private TaskExecutor executor;
    private String name;

    public Context(TaskExecutor executor, String name) {
        this.executor = executor;
        this.name = name;
    }

    public final void schedule(Runnable c) {
        TaskExecutor.scheduleOn(this.executor, c, 50, this.name);
    }

    /**
     * TaskExecutor.schedule replaces a delay of zero or less, or above 50000 ms, with 50 ms.
     */
    public final void schedule(Runnable c, long timeInFuture) {
        TaskExecutor.scheduleOn(this.executor, c, timeInFuture, this.name);
    }

    public final String getName() {
        return this.name;
    }
}
