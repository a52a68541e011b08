package audio.stream;

import java.util.ArrayList;

/**
 * A simple pool of reusable DataChunk objects.
 *
 */
public class Shutdown
{
  /**
   * Local logger instance
   */
  private static Logger        log;

  /**
   * This is the actual pool.
   */
  private static ArrayList     pool;

  /**
   * Total number of chunks handed out.
   */
  private static volatile int  usedCount;

  /**
   * Number of created chunks.
   */
  private static volatile int  createdCount;

  /**
   * Total number of released chunks.
   */
  private static volatile int  releasedCount;

  /**
   * Total number of reused chunks.
   */
  private static volatile int  reusedCount;

  static
  {
    Class cls = Shutdown.selfClass;
    if (cls == null)
      try
      {
        cls = selfClass = Class.forName("audio.stream.Shutdown");
      }
      catch (ClassNotFoundException x)
      {
        throw new NoClassDefFoundError(x.getMessage());
      }
    log = LogManager.getLogger(cls);
    pool = new ArrayList();
    usedCount = 0;
    createdCount = 0;
    releasedCount = 0;
    reusedCount = 0;
  }

  /**
   * Retrieves a new chunk from the pool, or creates one if the pool is empty.
   *
   * @param data     The source byte array to read from.
   * @param start    The position in the byte array to start reading.
   * @param length   The number of bytes to read
   * @param time     The timestamp of the chunk
   */
  public static DataChunk obtainAt(byte[] data, int start, int length, long time)
  {
    StreamData chunk = null;

    // Takes the most recently released chunk. If more than 50 remain afterwards, the pool is cut
    // to 25, so 51 drops to 25 by removing 26 chunks. createdCount falls by one for each dropped
    // chunk.
    synchronized (pool)
    {
      if (!pool.isEmpty())
      {
        chunk = (StreamData)pool.remove(pool.size() - 1);
      }
      if (pool.size() > 50)
      {
        while (pool.size() > 25)
        {
          pool.set(pool.size() - 1, null);
          pool.remove(pool.size() - 1);
          createdCount -= 1;
        }
        System.gc();
      }
    }
    if (chunk == null)
    {
      // A new chunk counts toward createdCount, which the check below limits to 1000.
      chunk = new StreamData();
      synchronized (pool)
      {
        createdCount += 1;
      }
      // Too many live chunks: block this thread for good.
      if (createdCount > 1000)
        while (true)
          try
          {
            Thread.sleep(1000L);
          }
          catch (InterruptedException interrupted)
          {}
    }
    else
    {
      reusedCount += 1;
    }
    chunk.fill(data, start, length, time);
    usedCount += 1;
    return chunk;
  }

  /**
   * Retrieves a new chunk from the pool, or creates one if the pool is empty.
   *
   * @param data      The source byte array to read from.
   * @param start     The position in the byte array to start reading.
   * @param length    The number of bytes to read
   */
  public static DataChunk obtain(byte[] data, int start, int length)
  {
    // The timestamp is the current wall-clock time in milliseconds.
    return obtainAt(data, start, length, System.currentTimeMillis());
  }

  /**
   * Returns a DataChunk to the pool. The provided chunk should not be reused.
   *
   * @param aChunk     The chunk to return
   */
  public static void release(DataChunk aChunk)
  {
    ((StreamData)aChunk).reset();
    // The chunk is reset before pooling, so reading it through an old reference throws until it is
    // filled again. Only StreamData chunks are accepted; any other kind fails the cast.
    synchronized (pool)
    {
      pool.add(aChunk);
    }
    releasedCount += 1;
  }

  /**
   * Clears the pool  (dereferences all the empty DataChunks)
   */
  public static void clear()
  {
    // Drops only pooled chunks; the counters are left as they are.
    synchronized (pool)
    {
      while (pool.size() > 0)
      {
        pool.set(pool.size() - 1, null);
        pool.remove(pool.size() - 1);
      }
      pool.clear();
    }
  }

  /**
   * Cached class reference used by the static initializer.
   */
  public static Class selfClass;
}
