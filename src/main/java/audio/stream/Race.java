/*
 * Wraps a ConnectionProber and the synchronized list it fills. restart clears earlier picks and
 * starts the prober thread. advance is then polled; once the stream and URL arrive, it takes them
 * in that order and keeps returning true. cancel only sets the prober's flag.
 */
package audio.stream;

import java.net.URL;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public final class Race {

    public Race(String name, Context options, URL[] urls) {
        this.prober = new ConnectionProber(name, options, urls, this.results);
    }

    public final Downloader getChosenStream() {
        return this.chosenStream;
    }

    public final URL getChosenUrl() {
        return this.chosenUrl;
    }

    public final boolean advance() {
        // Returns false while the prober has reported nothing, which stays so after a cancel.
        if(this.chosenStream != null) {
            return true;
        } else if(this.results.isEmpty()) {
            return false;
        } else {
            this.chosenStream = (Downloader)this.results.remove(0);
            this.chosenUrl = (URL)this.results.remove(0);
            return true;
        }
    }

    public final void restart() {
        this.chosenStream = null;
        this.chosenUrl = null;
        this.results.clear();
        // The prober is a Thread, so it can start only once per Race; a second restart throws
        // IllegalThreadStateException.
        this.prober.start();
    }

    /**
     * Stops the prober, which closes every stream that has not won.
     */
    public final void cancel() {
        this.prober.cancel();
    }

    private ConnectionProber prober;
    private List results = Collections.synchronizedList(new LinkedList());
    private Downloader chosenStream = null;
    private URL chosenUrl = null;
    public static Class classRef;

    static {
        Class downloaderClass;
        if((downloaderClass = classRef) == null) {
            try {
                downloaderClass = Class.forName("audio.stream.Downloader");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            classRef = downloaderClass;
        }

        LogManager.getLogger(downloaderClass);
    }
}
