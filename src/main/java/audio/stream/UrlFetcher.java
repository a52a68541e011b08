/*
 * Downloads a URL completely into memory. fetch() starts a Downloader whose listener collects
 * chunks and stores any error. When the download ends, the listener joins the chunks into one byte
 * array and sets finished. Callers poll isFinished() and then call getText(), which throws if the
 * fetch has not finished or has failed.
 */
package audio.stream;

import java.io.IOException;
import java.net.URL;
import java.util.LinkedList;

public final class UrlFetcher {

    private String name;
    private Context handle;
    private Downloader downloader;
    private Throwable error;
    private boolean finished = false;
    private byte[] bytes;

    /**
     * An unfinished fetch throws IllegalStateException, so callers must wait for isFinished()
     * first. A stored IOException is rethrown as it is, and any other error is wrapped.
     */
    private synchronized void checkResult() throws IOException {
        if (!this.finished) {
            throw new IllegalStateException("Not finished downloading!");
        }
        if (this.error != null) {
            if (this.error instanceof IOException) {
                throw ((IOException) this.error);
            }
            throw new RuntimeException("Error fetching: ", this.error);
        }
    }

    public UrlFetcher(String name, Context handle) {
        this.name = name;
        this.handle = handle;
    }

    /**
     * Each call resets finished and error and attaches a new listener with its own chunk list and
     * size, so one fetch never mixes with chunks from an earlier one.
     */
    public final void fetch(URL target) {
        this.finished = false;
        this.error = null;
        this.downloader = new Downloader(this.name, this.handle, target);
        this.downloader.addListener(new StreamListener() {
            public LinkedList chunks = new LinkedList();
            public int size = 0;

            public final void onStart(Producer contributor) {
            }

            public final void onPause(Producer contributor) {
            }

            public final void onEnd(Producer contributor) {
                // Concatenate all received chunks into one array.
                UrlFetcher.this.bytes = new byte[this.size];
                int written = 0;
                while (!this.chunks.isEmpty()) {
                    DataChunk chunk = (DataChunk) this.chunks.removeFirst();
                    // written grows by what read returns, so each chunk lands right after the
                    // previous one in the array sized from the running total.
                    written += chunk.read(UrlFetcher.this.bytes, 0, written, chunk.size());
                }
                // An error followed by an end still sets finished, and getText() then throws the
                // stored error.
                UrlFetcher.this.finished = true;
                UrlFetcher.this.downloader = null;
            }

            public final void onChunk(Producer contributor, DataChunk chunk) {
                this.chunks.addLast(chunk);
                this.size += chunk.size();
            }

            public final void onError(Producer contributor, Throwable th) {
                UrlFetcher.this.error = th;
            }
        });
        this.downloader.start();
    }

    public final String getText() throws IOException {
        checkResult();
        // The bytes are decoded with the platform's default charset.
        return new String(this.bytes);
    }

    public final boolean isFinished() {
        return this.finished;
    }
}
