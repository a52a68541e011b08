/*
 * Runs delayed Runnables on one dedicated worker thread. schedule() puts each task into a TreeSet
 * ordered by due time. The worker takes the earliest task once it is past due, polling every 10
 * ms, then runs it and yields. Other classes reach schedule() through the Contexts made by
 * newHandle(). shutdown() sets the stopped flag under its lock and interrupts the worker, so a
 * sleeping poll ends and the loop exits.
 */
package audio.stream;

import java.util.TreeSet;

public final class TaskExecutor {

    /**
     * Shared between the scheduling threads and the worker; every access synchronizes on the set
     * itself.
     */
    private TreeSet tasks;
    /**
     * Guards only the stopped flag.
     */
    private Object lock = new Object();
    private boolean stopped = false;
    private Thread worker;

    public TaskExecutor() {
        // Prefers the parent of the caller's thread group; if reading it throws, the current group
        // is kept.
        ThreadGroup group = Thread.currentThread().getThreadGroup();
        try {
            group = Thread.currentThread().getThreadGroup().getParent();
        } catch (Throwable th) {
        }
        this.tasks = new TreeSet();
        this.worker = new Thread(group, "executor-thread") {
            public final void run() {
                while (!TaskExecutor.this.isStopped()) {
                    try {
                        Runnable task = TaskExecutor.takeNext(TaskExecutor.this);
                        task.run();
                        Thread.yield();
                    } catch (InterruptedException interruptedException) {
                    } catch (RuntimeException failedTask) {
                        // A failing task must not end the worker, or no later task would run.
                    }
                }
            }
        };
        this.worker.start();
        // The old value is kept so the code below can report whether the raise took effect.
        // setPriority is capped at the thread group's maximum and can throw SecurityException.
        int oldPriority = this.worker.getPriority();
        try {
            this.worker.setPriority(Thread.MAX_PRIORITY);
        } catch (Throwable th) {
            System.out.println(new StringBuffer("Executor: Problem setting thread priority: ").append(th).toString());
        }
        if (this.worker.getPriority() != oldPriority) {
            System.out.println(new StringBuffer("Executor: Priority has been set from ").append(oldPriority).append(" to ").append(this.worker.getPriority()).toString());
        } else {
            System.out.println(new StringBuffer("Thread priority did not change: ").append(oldPriority).toString());
        }
    }

    /**
     * A task already running finishes first, and tasks still queued never run.
     */
    public final void shutdown() {
        synchronized (lock) {
            stopped = true;
        }
        worker.interrupt();
    }

    private void schedule(Runnable task, long delayMillis, String handle) {
        // Out-of-range delays are replaced rather than rejected. Example: 0 becomes 50, 60000
        // becomes 50, and 500 stays 500.
        if (delayMillis <= 0 || delayMillis > 50 * 1000) {
            System.err.println("Task added out of range.");
            delayMillis = 50;
        }
        TimedTask t = new TimedTask(task, System.currentTimeMillis() + delayMillis, handle);
        synchronized (this.tasks) {
            this.tasks.add(t);
        }
    }

    /**
     * A task is taken only when its due time is strictly before now, so it runs at least 1 ms
     * after it is due. The 10 ms sleep happens outside the lock, so it never blocks schedule(),
     * and an interrupt during it reaches the worker loop.
     */
    private TimedTask nextTask() throws InterruptedException {
        TimedTask task = null;
        while (task == null) {
            synchronized (this.tasks) {
                if (!this.tasks.isEmpty() && ((TimedTask) this.tasks.first()).runAt < System.currentTimeMillis()) {
                    task = (TimedTask) this.tasks.first();
                    this.tasks.remove(task);
                }
            }
            if (task == null) {
                Thread.sleep(10);
            }
        }
        return task;
    }

    public final Context newHandle(String handle) {
        return new Context(this, handle);
    }

    public final boolean isStopped() {
        synchronized (lock) {
            return stopped;
        }
    }

    /**
     * Static bridges: the worker's inner class and Context reach the private members through them.
     */
    public static TimedTask takeNext(TaskExecutor executor) throws InterruptedException {
        return executor.nextTask();
    }

    public static void scheduleOn(TaskExecutor executor, Runnable r, long millis, String handle) {
        executor.schedule(r, millis, handle);
    }

    /**
     * Orders tasks by due time for the TreeSet; the handle argument is not stored.
     */
    private static final class TimedTask implements Runnable, Comparable {

        private Runnable task;
        public long runAt;

        public TimedTask(Runnable task, long timeMillis, String handle) {
            this.task = task;
            this.runAt = timeMillis;
        }

        public final void run() {
            this.task.run();
        }

        /**
         * Ties on runAt fall back to toString(), which TimedTask does not override, so Object's
         * class-name-and-hash text decides. Two tasks due in the same millisecond compare as equal
         * only if that text matches, and a zero here would make TreeSet.add drop the later one.
         */
        public final int compareTo(Object obj) {
            TimedTask other = (TimedTask) obj;
            if (this.runAt < other.runAt) {
                return -1;
            }
            if (this.runAt > other.runAt) {
                return 1;
            }
            return toString().compareTo(other.toString());
        }

        /**
         * The TreeSet decides membership with compareTo, not with this method.
         */
        public final boolean equals(Object obj) {
            if (!(obj instanceof TimedTask)) {
                return false;
            }
            TimedTask other = (TimedTask) obj;
            if (other.runAt == this.runAt && other.task == this.task) {
                return true;
            }
            return false;
        }
    }
}
