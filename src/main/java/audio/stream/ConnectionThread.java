/*
 * Performs one HTTP fetch on its own thread after an optional delay, reading the body into a
 * reused buffer. The bytes are appended as DataChunks to a list it shares with Downloader, which
 * polls that list along with the connected and finished flags. cancel sets a volatile flag that is
 * checked after the delay, after connect, and around each read, so a replaced attempt stops
 * feeding the list. Every failure is written to the log with its stack trace.
 */
package audio.stream;

import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;

/**
 * Runs one connection attempt, putting DataChunks into the shared list; it ends either by setting
 * finished or by appending the exception, never both, and a cancelled attempt appends no exception.
 */
public final class ConnectionThread extends Thread {
    /**
     * Inserted into the User-Agent header after "UID/".
     */
    private String userAgentId;
    private URL url;
    private URLConnection connection;
    private InputStream input;
    /**
     * One 8192-byte buffer serves every read; Shutdown.obtain gets it with an offset and length,
     * and the fill count restarts at zero afterwards.
     */
    private byte[] buffer = new byte[8192];
    private List chunks;
    public boolean connected = false;
    public boolean finished = false;
    private long contentLength = -1;
    private long delayMs = 0;
    private String host = "";
    /**
     * Volatile because cancel is called from another thread while run polls the flag.
     */
    private volatile boolean cancelled = false;

    public ConnectionThread(URL u, String userAgentId, List chunks, long delayMs, int attempt) {
        // Only retries are logged, and the attempt is shown one-based, so attempt 1 logs "Attempt
        // 2".
        if (attempt != 0) {
            Downloader.getLogger().log((new StringBuffer()).append("Attempt ").append(attempt + 1).append(" hitting ").append(u.toExternalForm()).toString());
        }
        host = u.getHost();
        url = u;
        this.userAgentId = userAgentId;
        this.chunks = chunks;
        this.delayMs = delayMs;
    }

    public final void cancel() {
        cancelled = true;
    }

    /**
     * Logs the class and the message, then each later stack trace line trimmed and indented by two
     * spaces. The first trace line is skipped because it repeats the class and message.
     */
    private static void logException(Throwable t) {
        Downloader.getLogger().log((new StringBuffer()).append("Exception class: ").append(t.getClass().getName()).toString());
        Downloader.getLogger().log((new StringBuffer()).append("Exception message: ").append(t.getMessage()).toString());
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        String trace = sw.getBuffer().toString();
        String[] stLines = trace.split("\n");
        for (int i = 1; i < stLines.length; i++) {
            Downloader.getLogger().log((new StringBuffer()).append("  ").append(stLines[i].trim()).toString());
        }
    }

    public final void run() {
        int n;
        int len;
        try {
            try {
                // The sleep is the retry delay. An interrupt during it ends the thread with
                // neither finished set nor an exception queued.
                Thread.sleep(delayMs);
            } catch (InterruptedException ignored) {
                return;
            }
            // A cancel during the delay also ends the thread without a trace in the list.
            if (cancelled) {
                return;
            }
            connection = url.openConnection();
            if (connection == null) {
                throw new Exception("connection was null");
            }
            connection.addRequestProperty("Host", host);
            connection.addRequestProperty("User-Agent", (new StringBuffer()).append("StreamOnPlayer/2.91 (UID/").append(userAgentId).append(" ").append("Java/").append(System.getProperty("java.version")).append(" ").append(System.getProperty("os.arch")).append(" ").append(System.getProperty("os.name")).append("/").append(System.getProperty("os.version")).append(")").toString());
            // These request headers and setUseCaches(false) ask for a fresh response rather than a
            // cached one.
            connection.addRequestProperty("If-Modified-Since", "Fri, 31 Dec 1999 23:59:59 GMT");
            connection.addRequestProperty("Pragma", "no-cache");
            connection.addRequestProperty("Connection", "close");
            connection.setUseCaches(false);
            connection.connect();
            // If cancel arrives during connect, reading is skipped, but the code below still
            // disconnects and sets finished.
            if (!cancelled) {
                connected = true;
                // connected is set before the status check, so Downloader treats the connection as
                // established even when, for example, a 404 then queues an IOException.
                if ((n = ((HttpURLConnection) connection).getResponseCode()) > 399) {
                    throw new IOException((new StringBuffer()).append("Server responded with error: ").append(n).toString());
                }
                contentLength = connection.getContentLength();
                input = connection.getInputStream();
                if (input == null) {
                    throw new Exception("stream was null");
                }
                // The X-Hostname header is only logged, and any error while reading it is ignored.
                try {
                    String server;
                    if ((server = connection.getHeaderField("X-Hostname")) != null) {
                        Downloader.getLogger().log((new StringBuffer()).append("Connected to server: ").append(server).toString());
                    }
                } catch (Throwable t) {
                }
                len = 0;
                n = 0;
                // hand the data over in chunks of more than 4000 bytes
                while (n >= 0 && !cancelled) {
                    n = input.read(buffer, len, buffer.length - len);
                    if (cancelled) {
                        break;
                    }
                    // Thread.interrupted clears the interrupt status. An interrupt ends reading as
                    // end of stream does, and finished is still set.
                    if (Thread.interrupted()) {
                        break;
                    }
                    // A read of -1 ends the loop through the n >= 0 test, while a zero-byte read
                    // simply loops again.
                    if (n <= 0) {
                        continue;
                    }
                    len += n;
                    if (len > 4000) {
                        if (cancelled) {
                            break;
                        }
                        chunks.add(Shutdown.obtain(buffer, 0, len));
                        len = 0;
                    }
                }
                // Bytes left under the threshold go out as a final smaller chunk unless the thread
                // was cancelled.
                if (len > 0) {
                    if (cancelled) {
                        // skip remaining data
                    } else {
                        chunks.add(Shutdown.obtain(buffer, 0, len));
                    }
                }
            }
            // The normal path, including a cancelled read, closes the stream, disconnects and only
            // then marks the attempt finished.
            if (input != null) {
                input.close();
            }
            ((HttpURLConnection) connection).disconnect();
            finished = true;
        } catch (RuntimeException e) {
            logException(e);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException i) {
                }
            }
            // instanceof is false for null, so a failure inside openConnection skips the
            // disconnect.
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            // The exception object itself is queued; Downloader treats any non-chunk entry as the
            // reason the connection ended. A cancelled thread's list belongs to its successor by now.
            if (!cancelled) {
                chunks.add(e);
            }
        } catch (Exception x) {
            logException(x);
            if (input != null) {
                try {
                    input.close();
                } catch (IOException i2) {
                }
            }
            if (connection instanceof HttpURLConnection) {
                ((HttpURLConnection) connection).disconnect();
            }
            if (!cancelled) {
                chunks.add(x);
            }
        }
    }
}
