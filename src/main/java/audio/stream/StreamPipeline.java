/*
 * Turns a location string into a list of stream URLs and plays them one after another through
 * downloader, buffer, decoder and player objects. load() either splits the string on commas or
 * starts fetching a playlist. onRun() is then polled again and again and moves through stages: it
 * waits for the playlist, waits for an optional race between alternate URLs, then creates
 * downloaders and one TrackBuffer per downloader and starts a decoder and player on the current
 * buffer. TrackListener callbacks on downloaders and players drive prefetching and the step to the
 * next track. The lifecycle and track-switching methods are synchronized on the pipeline, and the
 * private helpers are only called from inside them.
 */
package audio.stream;

import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StreamPipeline extends BasePipeline implements PipelineComponent {

    private String location;
    /**
     * Stays null until load() splits the location or loadM3u() parses the playlist; null entries
     * stand for empty items.
     */
    private URL[] urls = null;
    private Downloader[] downloaders = null;
    private TrackBuffer[] buffers = null;
    public Decoder decoder = null;
    public Player player = null;
    /**
     * Stays at -1 until createBuffers() sets it to 0; playTrackAt() moves it forward one track at
     * a time.
     */
    private int currentIndex = -1;
    private UrlFetcher fetcher;
    private TaskExecutor executor;
    /**
     * Target byte count handed to every TrackBuffer, 51200 by default.
     */
    private int bufferSize = 50 * 1024;
    private String name;
    /**
     * Non-null only while a race started by detectRacing() is pending; chooseRaceWinner() clears
     * it.
     */
    private Race race = null;
    /**
     * When true, onStart() does not call load(), and once onRun() has finished setup it pauses and
     * marks the pipeline primed instead of playing.
     */
    private boolean deferred = false;
    /**
     * Set by load(). It holds back onRun() for deferred pipelines and drives the first branch of
     * isPlayable().
     */
    private boolean started = false;
    private boolean primed = false;
    private List listeners;
    private PipelineListener listenerAdapter;
    /**
     * True from load() until onRun() has created the buffers; isReady() returns it as is and
     * isPlayable() returns its opposite once started.
     */
    public boolean resolved = false;
    private static Logger logger = LogManager.getLogger(StreamPipeline.class);

    public StreamPipeline(String name, String location, TaskExecutor executor) {
        super(executor.newHandle("pipeline"));
        this.name = name;
        this.location = location;
        this.executor = executor;
        this.listeners = Collections.synchronizedList(new ArrayList());
        this.listenerAdapter = new PipelineListener() {
            public final void onUpdate(Map map) {
                dispatch(map);
            }
        };
    }

    /**
     * Adds the play time still held in the current buffer, at the decoder's bitrate, to the
     * player's position. If any part is missing, or a SourceException or NullPointerException is
     * thrown, the result is 0.
     */
    public final synchronized int getPosition() {
        if (getCurrentBuffer() == null || decoder == null || player == null) {
            return 0;
        }
        int pos;
        try {
            pos = getCurrentBuffer().getBufferedMillis(decoder.getBitrate()) + player.getPosition();
        } catch (SourceException e) {
            pos = 0;
        } catch (NullPointerException e) {
            pos = 0;
        }
        return pos;
    }

    /**
     * Also applies to buffers that already exist; a TrackBuffer still on its first pass adds its
     * 30720-byte extra on top.
     */
    public final synchronized void setBufferSize(int amount) {
        this.bufferSize = amount;
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    buffers[i].setTargetSize(bufferSize);
                }
            }
        }
    }

    public final synchronized boolean isReady() {
        return resolved;
    }

    public final synchronized TrackBuffer getCurrentBuffer() {
        // Before createBuffers() runs, buffers is null and currentIndex is -1, so this returns
        // null.
        if (buffers == null || buffers.length <= currentIndex) {
            return null;
        }
        return buffers[currentIndex];
    }

    public final Player getPlayer() {
        return this.player;
    }

    /**
     * Cancels the race, stops the player and every buffer, and detaches the update adapter so the
     * old decoder no longer reaches this pipeline's listeners. It then drops the player, decoder
     * and all arrays.
     */
    public final synchronized void onFinish() throws Exception {
        if (race != null) {
            race.cancel();
        }
        if (player != null) {
            player.stop();
        }
        if (buffers != null) {
            for (int i = 0; i < buffers.length; i++) {
                if (buffers[i] != null) {
                    buffers[i].stop();
                }
            }
        }
        player = null;
        if (decoder != null) {
            decoder.removeListener(listenerAdapter);
        }
        decoder = null;
        downloaders = null;
        buffers = null;
        urls = null;
    }

    /**
     * A name ending in .m3u or .html is fetched as a playlist and parsed later in onRun();
     * anything else is taken as comma-separated URLs, where an empty entry becomes a null slot.
     */
    public final synchronized void load() throws MalformedURLException {
        // This is set before any URL is parsed, so a MalformedURLException below leaves resolved
        // true but started false.
        resolved = true;
        if (location.toLowerCase().endsWith(".m3u") || location.toLowerCase().endsWith(".html")) {
            new StringBuffer("Starting download of m3u playlist: ").append(location);
            // The playlist arrives asynchronously. urls stays null, which makes onRun() poll the
            // fetcher and then call loadM3u().
            fetcher = FetcherFactory.create(name, executor.newHandle("fetcher"));
            fetcher.fetch(new URL(location));
        } else {
            // Example: "a,,b" gives three slots with the middle one null; a trailing comma adds no
            // slot, because split drops trailing empty strings.
            String[] URLs = location.split(",");
            this.urls = new URL[URLs.length];
            for (int i = 0; i < URLs.length; i++) {
                if (URLs[i].equals("")) {
                    this.urls[i] = null;
                } else {
                    this.urls[i] = new URL(URLs[i]);
                }
            }
            detectRacing();
        }
        // Reset on every load; createBuffers() later sets it to 0.
        currentIndex = -1;
        started = true;
    }

    public final synchronized void onStart() throws Exception {
        // A deferred pipeline that was primed by onRun() starts playing here.
        if (primed) {
            primed = false;
            startCurrent();
        }
        // Without the deferred flag, the first onStart() is what calls load(); later starts resume
        // the existing player.
        if (urls == null) {
            if (!deferred) {
                load();
            }
        } else if (player != null) {
            player.start();
        }
    }

    /**
     * Only the player is paused; the downloaders and buffers are left as they are.
     */
    public final synchronized void onStop() throws Exception {
        if (player != null) {
            player.pause();
        }
    }

    /**
     * Called repeatedly, and each branch below is one stage. The value written to delay sets the
     * wait before the next pass: 50 ms while waiting, 500 ms once everything is built.
     */
    public final synchronized void onRun() throws Exception {
        if (deferred && !started) {
            delay = 50;
        } else if (urls == null) {
            if (fetcher.isFinished()) {
                loadM3u();
            } else {
                delay = 50;
            }
        } else if (race != null && !race.advance()) {
            // race.advance() returned false, so the race is still running and this stage is tried
            // again on a later pass.
            delay = 50;
        } else if (downloaders == null) {
            if (race != null) {
                chooseRaceWinner();
            } else {
                createDownloaders();
            }
            // createBuffers() needs the downloaders array, so it runs after either branch above.
            createBuffers();
            // Clearing resolved is what makes isPlayable() report true from now on.
            resolved = false;
            if (!deferred) {
                startCurrent();
            } else {
                primed = true;
                // A deferred pipeline stops here with everything built; onStart() later sees
                // primed and starts the player.
                pause();
            }
        } else {
            delay = 500;
        }
    }

    private void startCurrent() {
        startPlayer();
    }

    /**
     * Makes one buffer per downloader, each on its own handle named buffer[i]. Only downloader 0
     * gets a TrackListener here, with play false. When that download ends, prefetchNext(0)
     * prepares track 1 and attaches the next listener, so prefetching chains down the list.
     */
    private void createBuffers() {
        buffers = new TrackBuffer[downloaders.length];
        for (int i = 0; i < downloaders.length; i++) {
            buffers[i] = BufferFactory.newBuffer(executor.newHandle(new StringBuffer("buffer[").append(i).append("]").toString()), downloaders[i]);
            buffers[i].setTargetSize(bufferSize);
        }
        this.currentIndex = 0;
        downloaders[this.currentIndex].addListener(new TrackListener(this, this.currentIndex, false));
    }

    /**
     * Odd positions are marked live and even ones are not, and a single URL is always live.
     * Example: for two URLs the first is not live and the second is.
     */
    private void createDownloaders() throws IOException {
        downloaders = new Downloader[urls.length];
        for (int i = 0; i < urls.length; i++) {
            downloaders[i] = DownloaderFactory.create(name, executor.newHandle(new StringBuffer("downloader[").append(i).append("]").toString()), urls[i]);
            downloaders[i].setLive(i % 2 == 1);
        }
        if (urls.length == 1) {
            downloaders[0].setLive(true);
        }
    }

    /**
     * Race URLs are the odd positions of urls, so a winner from that list is found at an odd i and
     * urls[i - 1] exists. The match is by identity, so it only succeeds when getChosenUrl()
     * returns one of the URL objects passed to the race. Example: with five entries and urls[3]
     * winning, downloaders becomes a new non-live downloader for urls[2] followed by the winner.
     */
    private void chooseRaceWinner() throws IOException {
        URL winner = race.getChosenUrl();
        Downloader winningDownloader = race.getChosenStream();
        new StringBuffer("Race Winner: ").append(winner.toExternalForm());
        // Clearing race lets later onRun() passes skip the race stage.
        race = null;
        winningDownloader.setLive(true);
        for (int i = 0; i < urls.length; i++) {
            if (urls[i] == winner) {
                new StringBuffer("Winner index is ").append(i);
                if (urls[i - 1] != null) {
                    this.downloaders = new Downloader[2];
                    this.downloaders[0] = DownloaderFactory.create(this.name, this.executor.newHandle(new StringBuffer("downloader[").append(i).append("]").toString()), this.urls[i - 1]);
                    this.downloaders[0].setLive(false);
                    this.downloaders[1] = winningDownloader;
                    return;
                } else {
                    this.downloaders = new Downloader[1];
                    this.downloaders[0] = winningDownloader;
                    return;
                }
            }
        }
    }

    /**
     * Each line becomes one URL and empty lines become null slots. A line that is not a valid URL,
     * or a failed fetch rethrown by getText(), is caught below, reported to the base listeners,
     * and the pipeline is stopped.
     */
    private void loadM3u() {
        try {
            String[] lines = fetcher.getText().split("\n");
            this.urls = new URL[lines.length];
            for (int i = 0; i < lines.length; i++) {
                new StringBuffer("M3U line[").append(i).append("] = '").append(lines[i]).append("'");
                if (lines[i].equals("")) {
                    this.urls[i] = null;
                } else {
                    this.urls[i] = new URL(lines[i]);
                }
            }
            detectRacing();
            this.fetcher = null;
        } catch (Throwable th) {
            this.fetcher = null;
            super.listeners.onError(this, th);
            stop();
        }
    }

    private void detectRacing() {
        // Playlists with more than two entries race their odd-indexed URLs against each other.
        if (urls.length > 2) {
            new StringBuffer("Detected a racing playlist: ").append(urls.length);
            resolved = true;
            // Example: 5 entries give 5 / 2 = 2 racers, urls[1] and urls[3]; 6 entries give 3,
            // adding urls[5]. The even slots are left for chooseRaceWinner() to pair with the
            // winner.
            URL[] raceURLs = new URL[(urls.length / 2)];
            for (int i = 0; i < raceURLs.length; i++) {
                raceURLs[i] = this.urls[(i * 2) + 1];
            }
            // All racers share one handle named downloader[1].
            this.race = RaceFactory.create(this.name, this.executor.newHandle("downloader[1]"), raceURLs);
            this.race.restart();
            return;
        }
    }

    /**
     * Replaces the decoder and player for buffers[currentIndex], and moves the adapter from the
     * old decoder to the new one so updates come from one decoder only. The volume carries over
     * from the previous player. A play-true TrackListener makes the end of this player call
     * playTrackAt(currentIndex), and the base listeners also receive the player's events.
     */
    private synchronized void startPlayer() {
        if (decoder != null) {
            decoder.removeListener(listenerAdapter);
        }
        decoder = DecoderFactory.newDecoder(executor.newHandle("decoder"), buffers[currentIndex]);
        decoder.addListener(listenerAdapter);
        Player oldPlayer = player;
        player = PlayerFactory.create(executor.newHandle("player"), decoder);
        if (oldPlayer != null) {
            player.setVolume(oldPlayer.getVolume());
        }
        player.addListener(new TrackListener(this, currentIndex, true));
        player.addListener(super.listeners);
        player.start();
    }

    /**
     * index is the track whose download just ended, and nothing happens past the last downloader.
     * The next downloader gets its own listener so that its end prefetches the one after it. Its
     * buffer is started and then paused at once, ahead of playTrackAt() switching to it.
     */
    private synchronized void prefetchNext(int index) {
        if (index + 1 < downloaders.length) {
            new StringBuffer("Downloading track: ").append(index + 1);
            downloaders[index + 1].addListener(new TrackListener(this, index + 1, false));
            buffers[index + 1].start();
            buffers[index + 1].pause();
        }
    }

    /**
     * index is the track whose player ended. The following track becomes current and gets a new
     * decoder and player; after the last track nothing is started.
     */
    private synchronized void playTrackAt(int index) {
        if (index + 1 < downloaders.length) {
            new StringBuffer("Playing track: ").append(index + 1);
            currentIndex = index + 1;
            startPlayer();
        }
    }

    public String toString() {
        return "pipeline";
    }

    private void dispatch(Map map) {
        // A copy is walked, so listeners can come and go while an update is handed out.
        Iterator iter = new ArrayList(listeners).iterator();
        while (iter.hasNext()) {
            ((PipelineListener) iter.next()).onUpdate(map);
        }
    }

    public final void addListener(PipelineListener listener) {
        listeners.add(listener);
    }

    public final void removeListener(PipelineListener listener) {
        listeners.remove(listener);
    }

    /**
     * Read by onStart() and onRun(), so it takes effect from their next call.
     */
    public final void setDeferred(boolean deferred) {
        this.deferred = deferred;
    }

    /**
     * The first call triggers load() and reports false; after that, true only once onRun() has
     * created the buffers.
     */
    public final synchronized boolean isPlayable() {
        if (!started) {
            try {
                load();
            } catch (MalformedURLException e) {
            }
            // A MalformedURLException from load() is ignored above. started then stays false, so
            // the next call tries load() again.
            return false;
        } else if (resolved) {
            return false;
        } else {
            return true;
        }
    }

    /**
     * Static bridges used by TrackListener; playTrackOn() and prefetchOn() reach the private
     * synchronized track methods through them.
     */
    public static boolean isStopped(StreamPipeline pipeline) {
        return pipeline.isFinished();
    }

    public static void playTrackOn(StreamPipeline pipeline, int i) {
        pipeline.playTrackAt(i);
    }

    public static void prefetchOn(StreamPipeline pipeline, int i) {
        pipeline.prefetchNext(i);
    }

    public static void dispatchTo(StreamPipeline pipeline, Map map) {
        pipeline.dispatch(map);
    }
}
