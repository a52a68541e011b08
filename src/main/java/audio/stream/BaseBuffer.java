package audio.stream;

import java.util.LinkedList;

/**
 * A pipeline element that queues the chunks produced by its source
 * and processes them one at a time.
 */
public abstract class BaseBuffer extends BasePipeline
{
  /**
   * Local logger instance
   */
  private static Logger        log;

  //Queue of DataChunks available in this pipeline element.
  private LinkedList queue = new LinkedList();
  private BaseBufferObserver   observer;

  //This Element's input.
  public Producer         producer;

  /**
   * Resolves and caches the class object once, then creates the logger from it. A failed lookup is
   * rethrown as NoClassDefFoundError.
   */
  static
  {
    Class cls = BaseBuffer.selfClass;
    if (cls == null)
      try
      {
        cls = selfClass = Class.forName("audio.stream.BaseBuffer");
      }
      catch (ClassNotFoundException x)
      {
        throw new NoClassDefFoundError(x.getMessage());
      }
    log = LogManager.getLogger(cls);
  }

  /**
   * Constructs a pipeline element with the given source
   *
   * @param context     Context that can help with misc resources
   * @param producer    The source of data for this element
   */
  public BaseBuffer(Context context, Producer producer)
  {
    super(context);
    // Trace message, built but not logged.
    new StringBuffer("Creating ").append(toString()).append(" to filter ").append(producer.toString());
    // The queue field is already initialized at this point, so chunks the producer delivers as
    // soon as the observer is added have somewhere to go.
    observer = new BaseBufferObserver(this, null);
    producer.addListener(observer);
    this.producer = producer;
  }

  /**
   * The observer adds chunks at the front and this takes them from the back, so the oldest chunk
   * comes out first. Throws NoSuchElementException on an empty queue.
   */
  public final DataChunk dequeue()
  {
    synchronized (this.queue)
    {
      return (DataChunk)this.queue.removeLast();	
    }
  }
  
  public final int queueSize()
  {
    synchronized (this.queue)
    {
      return this.queue.size();	
    }
  }

  /**
   * Performs start on the producer.
   */
  public void onStart() throws Exception
  {
    new StringBuffer(String.valueOf(toString())).append(" doing start.");
    producer.start();
  }

  /**
   * Performs stop on the producer.
   */
  public void onStop() throws Exception
  {
    new StringBuffer(String.valueOf(toString())).append(" doing stop.");
    producer.stop();
  }

  /**
   * Performs finish operations: releases the queued chunks, drops the
   * queue, ends the producer and detaches from it.
   */
  public void onFinish() throws Exception
  {
    new StringBuffer(String.valueOf(toString())).append(" doing finish.");
    // Queued chunks go back to the pool before the queue is dropped.
    synchronized (this.queue)
    {
      while (!queue.isEmpty())
        Shutdown.release((DataChunk)queue.removeLast());
      queue.clear();	
    }
    // From here on getQueue returns null and the producer field is null, so methods using either
    // must not be called after finish.
    queue = null;
    producer.stop();
    producer.removeListener(observer);
    producer = null;
  }

  /**
   * Halts the producer.
   */
  public void halt()
  {
    producer.halt();
  }

  /**
   * Passes the ready-for-more signal on to the producer.
   */
  public void requestData()
  {
    producer.requestData();
  }

  /**
   * Called on upstream errors.
   */
  public void onError(Producer p, Throwable x)
  {
    new StringBuffer("Producer ").append(p.toString()).append(" Produced error ");
  }

  /**
   * Called when upstream has finished.
   */
  public void onFinished()
  {}

  /**
   * Called when new data arrives.
   */
  public void onData(DataChunk chunk)
  {}

  /**
   * Processes a queued chunk.
   */
  public void process(DataChunk data) throws Exception
  {
    new StringBuffer(String.valueOf(toString())).append(" should process data ").append(data.getTimestamp()).append(".");
  }

  /**
   * Processes at most one chunk per run. Checking the size first keeps dequeue from being called
   * on an empty queue; an empty queue sets delay to 100 instead.
   */
  public void onRun() throws Exception
  {
    if (this.queueSize() > 0)
      process(this.dequeue());
    else
      delay = 100L;
  }
  
  public String toString()
  {
    return scheduler.getName();
  }

  /**
   * Cached class reference used by the static initializer.
   */
  public static Class selfClass;
  
  /**
   * Returns the given element's queue.
   */
  public static LinkedList getQueue(BaseBuffer outer)
  {
    // Lets the observer lock the same list that dequeue and queueSize lock.
    return outer.queue;
  }
}
