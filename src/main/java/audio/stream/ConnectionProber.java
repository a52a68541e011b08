/*
 * Races connections to several URLs on its own thread and reports the first one that connects. The
 * first Downloader is started alone and polled every 10 ms. If it has not connected by then, one
 * Downloader per remaining URL is started and all of them are polled until one connects or cancel
 * sets the volatile flag. The losers are stopped, and the winner and its URL are appended to the
 * shared results list, which Race reads.
 */
package audio.stream;

import java.net.URL;
import java.util.List;

public final class ConnectionProber extends Thread {

    public ConnectionProber(String name, Context options, URL[] urls, List results) {
        this.options = options;
        this.streamName = name;
        this.urls = urls;
        this.results = results;
        this.streams = new Downloader[urls.length];
    }

    public final void run() {
        int chosen = -1;
        if(this.urls.length > 0 && !this.cancelled) {
            this.streams[0] = new Downloader(this.streamName, this.options, this.urls[0]);
            // Each Downloader starts paused, and the winner is handed over still paused, so
            // whoever takes it from results decides when it runs.
            this.streams[0].paused = true;
            this.streams[0].start();
        }

        // give the first URL up to about two seconds before trying the others
        int index;
        for(index = 0; index < 200 && !this.cancelled; ++index) {
            if(this.streams[0].connected) {
                chosen = 0;
                break;
            }

            try {
                sleep(10L);
            } catch (InterruptedException e) {
                ;
            }
        }

        if(chosen < 0) {
            for(index = 1; index < this.urls.length && !this.cancelled; ++index) {
                this.streams[index] = new Downloader(this.streamName, this.options, this.urls[index]);
                this.streams[index].paused = true;
                this.streams[index].start();
            }

            // Polls in index order, so when several are connected at once the lowest index wins.
            // An interrupt during sleep does not end the wait; only cancel does.
            while(!this.cancelled && chosen < 0) {
                for(index = 0; index < this.streams.length; ++index) {
                    if(this.streams[index].connected) {
                        chosen = index;
                        break;
                    }
                }

                try {
                    sleep(10L);
                } catch (InterruptedException e) {
                    ;
                }
            }

            // Every stream except the winner is closed. If nothing won, all are closed; a
            // cancel can come before some were opened.
            for(index = 0; index < this.streams.length; ++index) {
                if(index != chosen && this.streams[index] != null) {
                    this.streams[index].stop();
                    this.streams[index] = null;
                }
            }
        }

        if(chosen >= 0) {
            // Two entries are added per win, stream then URL, and Race.advance removes them in
            // that order.
            this.results.add(this.streams[chosen]);
            this.results.add(this.urls[chosen]);
        }

    }

    /**
     * Ends the polling and closes the streams that have not won.
     */
    public final void cancel() {
        this.cancelled = true;
    }

    private String streamName;
    private Context options;
    private URL[] urls;
    private List results;
    private Downloader[] streams;
    private volatile boolean cancelled;
}
