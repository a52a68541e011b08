package audio.stream;

/**
 * BasePipeline class implements Producer methods.
 */
public abstract class BasePipeline implements Producer {

  private static Logger log = LogManager.getLogger(BasePipeline.class);

  /**
   * List of pipeline listeners.
   */
  public ListenerList listeners = new ListenerList();

  /**
   * The producer's context.
   */
  public Context scheduler = null;
  /**
   * Each task is created once per producer and rescheduled repeatedly, so at most one instance of
   * each exists.
   */
  private LoopTask loopTask = new LoopTask(this);
  private StartTask startTask = new StartTask(this);
  private StopTask stopTask = new StopTask(this);

  /**
   * The thread lock.
   */
  public Object lock = new Object();
  public long delay = 0;
  /**
   * Once set it is never cleared; start() then throws and every task returns without work.
   */
  private volatile boolean finished = false;
  private boolean started = false;

  /**
   * Constructor for connected source.
   * @param context the pipeline context
   */
  public BasePipeline(final Context context) {
    this.scheduler = context;
  }

  /**
   * Adds a listener to this pipeline.
   * @param listener the listener
   */
  public final void addListener(final StreamListener listener) {
    new StringBuffer(String.valueOf(this.toString())).append(" adding listener ")
        .append(listener.toString());
    listeners.addListener(listener);
  }

  /**
   * Remove listener from pipeline.
   * @param listener the potential listener
   */
  public final boolean removeListener(final StreamListener listener) {
    new StringBuffer(String.valueOf(this.toString())).append(" removing listener ")
        .append(listener.toString());
    return listeners.removeListener(listener);
  }

  /**
   * the last task to be called for this producer, must be called or the producer will never finish.
   */
  public final void stop() {
    // The stop task runs first: it does nothing once finished is set.
    this.stopTask.run();
    // Set only by the call that flips finished, so the finish work runs at most once even if
    // stop() is called repeatedly or from several threads.
    boolean stopped = false;
    synchronized (lock) {
      if (!finished) {
        stopped = true;
        finished = true;
        started = false;
      }
    }
    if (stopped) {
      new StringBuffer(String.valueOf(this.toString())).append(" was asked to finish.");
      new StringBuffer(String.valueOf(this.toString())).append(" is executing the finish task.");
      try {
        // Runs outside the lock, so subclass and listener code never executes while holding it.
        onFinish();
      } catch (final InterruptedException ie) {
        /* this is acceptable */
      } catch (final Throwable t) {
        listeners.onError(this, t);
      }
      // onEnd fires even when onFinish threw; listeners are then dropped so no later event reaches
      // them.
      listeners.onEnd(this);
      listeners.removeAll();
      new StringBuffer("*****  ").append(this.toString())
          .append(" HAS FINISHED!!!!  *********");
    }
  }

  /**
   * @return whether this producer has finished
   */
  public final boolean isFinished() {
    synchronized (lock) {
      return finished;
    }
  }

  /**
   * The first task to be called, can be overridden, but you should call BasePipeline.start() or
   * ELSE.
   */
  public void start() {
    boolean starting = false;
    // if producer hasn't started yet
    synchronized (lock) {
      // Only the first call from an unstarted, unfinished state schedules the start task; calling
      // again while started does nothing.
      if (!started && !finished) {
        starting = true;
        started = true;
      }
      if (finished) {
        throw new IllegalStateException("Tried to start stopped producer.");
      }
    }
    // Scheduling happens outside the lock; after a pause, start() schedules the start task again
    // and onStart runs again.
    if (starting) {
      new StringBuffer(String.valueOf(this.toString())).append(" was asked to start.");
      started = true;
      scheduler.schedule(startTask);
    }
  }

  /**
   * Marks a started, unfinished producer as stopped.
   */
  public final void pause() {
    synchronized (lock) {
      if (!started || finished) {
        return;
      } else {
        new StringBuffer(String.valueOf(this.toString())).append(" was asked to stop.");
        // Only clears the flag; the loop task sees it on its next run and schedules the stop task
        // instead of calling onRun.
        started = false;
      }
    }
  }

  /**
   * Hook that does nothing by default.
   */
  public void halt() {

  }

  /**
   * Ready for more data: passed upstream by elements that have a producer; a source ignores it.
   */
  public void requestData() {
  }

  /**
   * @return whether this producer is started
   */
  public final boolean isStarted() {
    synchronized (lock) {
      return started;
    }
  }

  /**
   * Will be executed once when producer starts.
   * @throws Exception 
   */
  public abstract void onStart() throws Exception;

  /**
   * will be executed once when producer stops.
   * @throws Exception 
   */
  public abstract void onStop() throws Exception;

  /**
   * will be executed once each loop.
   * @throws Exception 
   */
  public abstract void onRun() throws Exception;

  /**
   * will be executed once when producer finishes.
   * @throws Exception 
   */
  public abstract void onFinish() throws Exception;

  /**
   * a final class that runs onRun() repeatedly on the producer's scheduler.
   */
  public final class LoopTask implements Runnable {

    private final BasePipeline owner;

    private LoopTask(BasePipeline owner) {
      this.owner = owner;
    }

    /**
     * execute on producer's thread.
     * @see java.lang.Runnable#run()
     */
    public final void run() {
      // A finished producer is never rescheduled; a paused one schedules the stop task once and
      // stops looping.
      if (!isFinished()) {
        if (isStarted()) {
          // Errors from onRun are reported to listeners but the loop keeps going.
          try {
            onRun();
          } catch (final InterruptedException ie) {
            /* this is acceptable */
          } catch (final Throwable t) {
            listeners.onError(owner, t);
          }
          // delay is one-shot: a value set during onRun applies to the next run only and is then
          // reset to 0.
          if (delay > 0) {
            scheduler.schedule(loopTask, delay);
            delay = 0;
          } else {
            scheduler.schedule(loopTask);
          }
        } else {
          scheduler.schedule(stopTask);
        }
      }
    }
  }

  /**
   * a final class tasked with starting the producer, within producer's thread.
   */
  public final class StartTask implements Runnable {

    private final BasePipeline owner;

    private StartTask(final BasePipeline owner) {
      this.owner = owner;
    }

    /**
     * Runs onStart() and schedules the loop task; on failure the producer is finished.
     * @see java.lang.Runnable#run()
     */
    public final void run() {
      if (!isFinished()) {
        boolean errorState = false;
        new StringBuffer(String.valueOf(owner.toString())).append(" is executing the start task.");
        try {
          // An InterruptedException here is not an error: listeners still get onStart and the loop
          // is scheduled.
          onStart();
        } catch (final InterruptedException ie) {
          /* this is acceptable */
        } catch (final Throwable t) {
          listeners.onError(owner, t);
          errorState = true;
        }
        if (!errorState) {
          listeners.onStart(owner);
          scheduler.schedule(loopTask);
        } else {
          // stop() first runs the stop task, so onStop and onPause still fire before onFinish.
          owner.stop();
        }
      }
    }
  }

  /**
   * a final class that calls onStop().
   */
  public final class StopTask implements Runnable {

    private final BasePipeline owner;

    private StopTask(final BasePipeline owner) {
      this.owner = owner;
    }

    /**
     * execute on producer's thread.
     * @see java.lang.Runnable#run()
     */
    public final void run() {
      if (!isFinished()) {
        new StringBuffer(String.valueOf(owner.toString())).append(" is executing the stop task.");
        try {
          onStop();
        } catch (final InterruptedException ie) {
          /* this is acceptable */
        } catch (final Throwable t) {
          listeners.onError(owner, t);
        }
        listeners.onPause(owner);
      }
    }
  }

  public String toString() {
    // Requires a non-null context; the name comes from it.
    return this.scheduler.getName();
  }

}
