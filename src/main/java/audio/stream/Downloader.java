/*
 * Pipeline stage that keeps one ConnectionThread feeding the synchronized pending list and
 * forwards its contents to listeners. onStart launches the first attempt. Each onRun pass checks
 * the connect timeout, delivers at most one queued item, and handles a queued exception, the end
 * of the stream or a read stall. After a failure, live streams reconnect with a randomised delay
 * and others call stop. reconnect cancels the old thread, releases undelivered chunks, and starts
 * a new thread on the same list.
 */
package audio.stream;

import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class Downloader extends BasePipeline implements ReadableProducer {
    private static Logger log;
    private URL url = null;
    private long totalBytes = 0;
    private ConnectionThread connectionThread = null;
    /**
     * Also passed to each ConnectionThread as the user agent id.
     */
    private String streamName;
    public boolean paused = false;
    public boolean connected = false;
    /**
     * Can lie in the future, because reconnect sets it to now plus the delay so the connect
     * timeout counts from when the attempt really starts.
     */
    private long connectStart = System.currentTimeMillis();
    private long lastReadTime = System.currentTimeMillis();
    private boolean established = false;
    /**
     * Both are milliseconds: 15 s to connect, and 8 s without data before reconnecting.
     */
    private long connectTimeout = 15000;
    private long readTimeout = 8000;
    /**
     * Retry delays are 500 plus a random part under 500, so the cast result falls between 500 and
     * 999 ms.
     */
    private long baseRetryDelay = 500;
    private long retryJitter = 500;
    private boolean live = false;
    /**
     * Passed to the new thread before being incremented, so the first thread gets 0 and is not
     * logged, and the second gets 1.
     */
    private int attempt = 0;
    /**
     * The connection thread appends to this list, and onRun reads and removes the head.
     */
    private List pending = Collections.synchronizedList(new LinkedList());
    public static Class classRef;

    static {
        // Class loading fails with NoClassDefFoundError if the class named audio.stream.Downloader
        // cannot be found.
        Class v = classRef;
        if (v == null) {
            try {
                v = Class.forName("audio.stream.Downloader");
            } catch (ClassNotFoundException t) {
                throw new NoClassDefFoundError(t.getMessage());
            }
            classRef = v;
        }
        log = LogManager.getLogger(v);
    }

    public Downloader(String name, Context context, URL url) {
        super(context);
        this.url = url;
        streamName = name;
    }

    /**
     * Only the URL is taken from the connection; each attempt opens its own.
     */
    public Downloader(String name, Context context, URLConnection connection) {
        super(context);
        url = connection.getURL();
        streamName = name;
    }

    public final void setLive(boolean live) {
        (new StringBuffer()).append("Set live to ").append(live).append(" on downloader.");
        this.live = live;
    }

    /**
     * Synchronised running total, which counts only chunks delivered to listeners.
     */
    private synchronized long addBytes(long count) {
        return totalBytes += count;
    }

    /**
     * Opens the first connection with no delay, and does nothing while a thread already exists.
     */
    public final void onStart() throws Exception {
        if (connectionThread == null) {
            reconnect(0);
        }
    }

    /**
     * Clears the pause only when a connection thread exists, then defers to the inherited start.
     */
    public final void start() {
        if (connectionThread != null && paused) {
            paused = false;
        }
        super.start();
    }

    public final void onStop() throws Exception {
    }

    private void reconnect(long delayMs) {
        // The old thread is cancelled first so that it stops appending to the list about to be
        // cleared.
        if (connectionThread != null) {
            connectionThread.cancel();
        }
        // release chunks that were never delivered; the old thread may still be appending, so the
        // list is held while it is emptied
        synchronized (pending) {
            Object o;
            for (Iterator i = pending.iterator(); i.hasNext();) {
                o = i.next();
                // Only DataChunks are returned through Shutdown.release; queued exceptions are
                // just dropped.
                if (o instanceof DataChunk) {
                    Shutdown.release((DataChunk) o);
                }
            }
            pending.clear();
        }
        established = false;
        connected = false;
        connectStart = System.currentTimeMillis() + delayMs;
        connectionThread = new ConnectionThread(url, streamName, pending, delayMs, attempt);
        connectionThread.start();
        attempt++;
        (new StringBuffer()).append("#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@#@          Reconnecting in ").append(delayMs).append(" ms.");
    }

    public final void onRun() throws Exception {
        if (connectionThread != null) {
            // Until the connection is established, a pass only checks for success or the timeout.
            // For example, with connectStart at 1000, a reconnect happens once the clock passes
            // 16000.
            if (!established) {
                if (connectionThread.connected) {
                    log.log((new StringBuffer()).append("Connection ").append(attempt).append(" established to: ").append(url.toExternalForm()).toString());
                    (new StringBuffer()).append("Took ").append(System.currentTimeMillis() - connectStart).append(" ms to connect.");
                    // Resetting lastReadTime makes the read timeout count from the moment of
                    // connection.
                    established = true;
                    lastReadTime = System.currentTimeMillis();
                } else if (System.currentTimeMillis() - connectStart > connectTimeout) {
                    connectStart = System.currentTimeMillis();
                    reconnect(baseRetryDelay + (long) (Math.random() * (double) retryJitter));
                }
            } else if (!pending.isEmpty()) {
                Object o;
                boolean chunk;
                o = pending.get(0);
                chunk = o instanceof DataChunk;
                // anything in the queue that is not a chunk is the exception that ended the connection
                if (!chunk) {
                    // Non-chunk entries are the exceptions that ConnectionThread caught, so the
                    // cast holds for what it queues.
                    log.log((new StringBuffer()).append("Exception, Connection ").append(attempt).append(" Lost: ").append(((Exception) o).getMessage()).toString());
                    listeners.onError(this, (Exception) o);
                    // A non-live stream is not reconnected after a failure; stop is called
                    // instead.
                    if (!live) {
                        stop();
                    } else {
                        reconnect(baseRetryDelay + (long) (Math.random() * (double) retryJitter));
                    }
                    // After reconnect the list has already been cleared, so this check stops a
                    // second removal from failing on an empty list.
                    if (!pending.isEmpty()) {
                        pending.remove(0);
                    }
                } else {
                    DataChunk c;
                    // While paused, the chunk stays at the head for a later pass. connected and
                    // lastReadTime are still refreshed, so a pause never triggers the read
                    // timeout.
                    if (!paused) {
                        c = (DataChunk) o;
                        addBytes(c.size());
                        listeners.onChunk(this, c);
                        c.getTimestamp();
                        if (!pending.isEmpty()) {
                            pending.remove(0);
                        }
                    }
                    connected = true;
                    lastReadTime = System.currentTimeMillis();
                }
            } else {
                // An empty queue with a finished thread means the data ran out: a non-live stream
                // stops and a live one reconnects.
                if (connectionThread.finished) {
                    if (!live) {
                        stop();
                    } else {
                        log.log((new StringBuffer()).append("Unexpected End Of Stream, Connection ").append(attempt).append(" Lost").toString());
                        reconnect(baseRetryDelay + (long) (Math.random() * (double) retryJitter));
                    }
                } else if (System.currentTimeMillis() - lastReadTime > readTimeout) {
                    log.log((new StringBuffer()).append("Read Timeout, Connection ").append(attempt).append(" Lost").toString());
                    (new StringBuffer()).append("Read timeout detected: ").append(System.currentTimeMillis() - lastReadTime);
                    lastReadTime = System.currentTimeMillis();
                    reconnect(baseRetryDelay + (long) (Math.random() * (double) retryJitter));
                }
            }
        }
        // Sets the inherited delay field to 200 on every pass, even when there is no thread.
        delay = 200L;
    }

    public final void onFinish() throws Exception {
        // The thread is cleared so a later onStart opens a fresh connection.
        if (connectionThread != null) {
            // The thread is only flagged to stop, and pending is not cleared here.
            connectionThread.cancel();
            connectionThread = null;
        }
    }

    /**
     * The shared class logger, which ConnectionThread also writes to.
     */
    public static Logger getLogger() {
        return log;
    }
}
