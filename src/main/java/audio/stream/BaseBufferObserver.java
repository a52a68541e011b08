/*
 * Relays events from a producer to the BaseBuffer that owns it, and drops every event once the
 * owner reports finished. Each chunk is pushed onto the front of the owner's queue while holding
 * the queue's own lock. BaseBuffer.dequeue takes that same lock and removes from the back, so
 * chunks are handled oldest first. Errors reach the owner's listeners before the owner's own
 * onError, end events call onFinished, and start and pause events change no state.
 */
package audio.stream;

/**
 * Methods called by the source of audio data for this pipeline element.
 *
 */
public final class BaseBufferObserver
  implements StreamListener
{
  public final BaseBuffer owner;

  private BaseBufferObserver(BaseBuffer owner)
  {
    this.owner = owner;
  }

  public final void onError(Producer p, Throwable error)
  {
    if (!owner.isFinished())
    {
      new StringBuffer(String.valueOf(toString())).append(" observed that ").append(p.toString())
          .append(" had error ").append(error);
      owner.listeners.onError(owner, error);
      owner.onError(p, error);
    }
  }

  public final void onEnd(Producer p)
  {
    if (!owner.isFinished())
    {
      new StringBuffer(String.valueOf(toString())).append(" observed that ").append(p.toString())
          .append(" has finished.");
      owner.onFinished();
      return;
    }
  }

  public final void onChunk(Producer p, DataChunk chunk)
  {
    if (!owner.isFinished())
    {
      new StringBuffer(String.valueOf(toString())).append(" observed that ").append(p.toString())
          .append(" has produced.");
      synchronized (BaseBuffer.getQueue(owner))
      {
    	BaseBuffer.getQueue(owner).addFirst(chunk);
      }
      this.owner.onData(chunk);
    }
  }

  public final void onStart(Producer p)
  {
    if (!owner.isFinished())
    {
      new StringBuffer(String.valueOf(toString())).append(" observed that ").append(p.toString())
          .append(" has started.");
    }
  }

  public final void onPause(Producer p)
  {
    if (!owner.isFinished())
    {
      new StringBuffer(String.valueOf(toString())).append(" observed that ").append(p.toString())
          .append(" has stopped.");
    }
  }

  public final String toString()
  {
    return owner.toString();
  }

  /**
   * Delegates to the private constructor; the second argument is never read, and BaseBuffer passes
   * null.
   */
  public BaseBufferObserver(BaseBuffer owner, BaseBufferObserver ignored)
  {
    this(owner);
  }
}
