package com.dalmelin;

import java.awt.HeadlessException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.Map;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JApplet;

import audio.stream.ExecutorFactory;
import audio.stream.LogManager;
import audio.stream.Logger;
import audio.stream.PipelineFactory;
import audio.stream.PipelineListener;
import audio.stream.Shutdown;
import audio.stream.StreamListener;
import audio.stream.StreamPipeline;
import audio.stream.TaskExecutor;

/**
 * Applet facade over a stream pipeline; its public methods return strings such as "true" or "" so
 * callers outside Java can read state from them.
 */
public class HeadlessApplet extends JApplet
{
    private Logger              logger         = null;
    private TaskExecutor        session        = null;
    private StreamPipeline      player         = null;
    private String              streamUrl      = null;
    private StreamListener      producerListener  = new AppletStreamListener(this);
    private ResourceBundle      messages       = null;
    private String              statusKey      = null;
    /**
     * Starts 30 seconds in the past so the 5000 ms status window in getPlayerStatus has already
     * expired at construction.
     */
    private long                statusTime     = System.currentTimeMillis() - 30000;
    /**
     * Starts true, so without "externalrace" a pipeline resumed in start() is already reported as
     * playing.
     */
    private boolean             playing        = true;
    private boolean             paused         = false;
    private boolean             stalled        = false;
    private String              instanceId     = "";
    private PipelineListener   metadataListener;
    private Map                comments       = null;
    private long                lastSongChange = 0;
    private boolean             externalRace   = false;
    private int                 bufferSize     = -1;

    /**
    * Constructor. The init() method does the work required to initialize this applet.
    */
    public HeadlessApplet()
        throws HeadlessException
    {
        /* try to assign a unique instance id to this controller */
        long now = 0;
        // Loops until nextLong() yields at least 10000, so negatives and small values are rejected
        // and the base-36 id always has at least three digits.
        Random r = new Random();
        while ((now = r.nextLong()) < 10000) ;
        instanceId = Long.toString(now, 36);

        /* Initialise messages bundle. Failures are only printed */
        try
        {
            // getResource returns null when messages.properties is absent, giving a
            // NullPointerException that the IOException handler does not catch.
            InputStream in = getClass().getResource("messages.properties").openStream();
            messages = new PropertyResourceBundle(in);
            in.close();
        }

        catch (IOException error)
        {
            // On failure messages stays null, and every later getPlayerStatus call then throws a
            // NullPointerException.
            error.printStackTrace();
        }

        /* extract comment variables like title and artist name for display */
        metadataListener = new PipelineListener()
        {
            public final void onUpdate(Map comments)
            {
                applyMetadata(comments);
            }
        };
    }

    /**
    * Remove this object
    */
    public void destroy() 
    { 
        // logger is only set in init(), so calling destroy() before init() throws here.
        logger.log("Destroy called for " + instanceId + ".");
        super.destroy();
        // Runs after super.destroy(); it stops the pipeline and the executor session, so nothing
        // plays once the applet is gone.
        shutdownNow(); 
        System.runFinalization();
    }

    /**
    * Initialize this applet.
    */
    public void init()
    {
        super.init();

        /* initialize logging with this applet's code base */
        LogManager.configure(getCodeBase());

        /* connect applet to logger */
        if (appClass == null)
        {
            // Caches the class once per JVM in the static appClass, so later instances reuse it
            // for the logger lookup.
            try { appClass = Class.forName("com.dalmelin.HeadlessApplet"); }
            catch (ClassNotFoundException error) { throw new NoClassDefFoundError(error.getMessage()); }
        }
        logger = LogManager.getLogger(appClass);
        logger.log("Version = 2.91 Instance UID = " + instanceId);

        /* check if this instance is involved in an 'external race' */
        String raceStr = null;
        // Only a case-insensitive "true" enables deferred mode; the applet then starts in the
        // stopped state until startPlaying().
        if ((raceStr = getParameter("externalrace")) != null && raceStr.toLowerCase().equals("true"))
        {
            externalRace = true;
            playing = false;
        }

        /* set the streamurl value that this player should use */
        String streamUrlStr = null;
        // A missing or empty "streamurl" becomes "" so the numbered parameters below can append to
        // it.
        if ((streamUrlStr = getParameter("streamurl")) != null && !streamUrlStr.equals(""))
        {
            streamUrl = streamUrlStr;
        }

        else
        {
            streamUrl = "";
        }

        int streamCount = 1;
        // Reads streamurl_1, streamurl_2, … and stops at the first missing number, so any gap ends
        // the list.
        while ((streamUrlStr = getParameter("streamurl_" + streamCount)) != null)
        {
            // Compares by reference; it works only because streamUrl holds the literal "" here.
            // Example: streamurl="a", streamurl_1="b" gives "a,b".
            streamUrl += (streamUrl == "" ? "" : ",") + streamUrlStr;
            streamCount++;
        }

        /* create an execution context for the player */
        session = ExecutorFactory.newExecutor();

        /* create a player pipeline for the configured stream urls */
        if (streamUrl != null)
        {
            player = PipelineFactory.newPipeline(instanceId, streamUrl, session);
            player.setDeferred(externalRace);
            player.addListener(metadataListener);
            player.addListener(producerListener);

            /* optionally set the stream buffer size */
            String streamBufferStr = null;
            if ((streamBufferStr = getParameter("streambuffer")) != null && !streamBufferStr.equals(""))
            {
                // A non-numeric, zero or negative "streambuffer" is ignored and the pipeline keeps
                // its default size.
                try { bufferSize = Integer.parseInt(streamBufferStr); } catch (NumberFormatException error) {};
                if (bufferSize > 0) player.setBufferSize(bufferSize);
            }
        }
    }

    /**
    * Start the applet
    */
    public void start()
    {
        super.start();
        if (player != null) player.start();
    }

    /**
    * Stop the applet
    */
    public void stop()
    {
        super.stop();
        // stopPlaying stops the pipeline in any state and leaves a fresh one, which is set up as
        // init() sets it up, so a later start() plays again as the first one did.
        if (player != null)
        {
            playing = true;
            stopPlaying();
            player.setDeferred(externalRace);
            playing = !externalRace;
        }
        Shutdown.clear();
    }

    /**
    * Called from the metadata listener when the pipeline reports updated metadata.
    *
    * @param comments  new Map of stream comments
    */
    private void applyMetadata(Map comments)
    {
        /* the song change time is offset by the player's start delay */
        this.comments = comments;
        long delay = 0;
        // Example: a 2000 ms start delay marks the song change 2 s after now, when the new audio
        // is heard.
        if (player != null && player.getPlayer() != null) delay =  player.getPlayer().getStartDelay();
        lastSongChange = System.currentTimeMillis() + delay;
    }

    /**
    * Kills everything
    */
    public void shutdownNow()
    {
        if (player != null) {
            player.removeListener(metadataListener);
            player.stop();
            player.removeListener(producerListener);
        }
        // session is created in init(), so this throws if init() never ran.
        session.shutdown();
        Shutdown.clear();
    }

    /**
    * Returns the most recent log lines. This is really only useful for collecting debugging
    * information.
    *
    * @return a string containing the most recent log messages
    */
    public String getLogLine()
    {
        return LogManager.getRepository().pop();
    }

    public String getRaceStatus()
    {
        return player.isPlayable() ? "true" : "false";
    }

    /**
    * Get the time of the last song change
    *
    * @return time in milliseconds
    */
    public String getLastSongChange()
    {
        return Long.toString(lastSongChange);
    }

    /**
    * Look up a stream comment value, or the empty string if it is absent.
    */
    public String getCommentValue(String key)
    {
        if (comments == null) { return ""; }
        if (!comments.containsKey(key)) { return ""; }
        // Values are cast to String, so any other type stored in the map throws
        // ClassCastException.
        return (String)comments.get(key);
    }

    /**
    * Get the current title. If none is set, this method returns the empty string. If
    * display processing is required before the title is used, the application must do this.
    */
    public String getSongTitle()
    {
        return getCommentValue("title");
    }

    /**
    * Get the current songArtist. If none is set, this method returns the empty string. If
    * display processing is required before the song artist is used, the application must do this.
    */
    public String getSongArtist()
    {
        return getCommentValue("artist");
    }

    /**
    * Get the instance id of this application
    *
    * @return String containing the random instance id
    */
    public String getInstanceId()
    {
        return this.instanceId;
    }

    /**
    * Get the version of this application
    *
    * @return String containing the version number
    */
    public String getVersion()
    {
        return "2.91";
    }

    /**
    * Resume playback if this applet is not playing
    */
    public void startPlaying()
    {
        logger.log("Pressed play.");
        if (!playing)
        {
            player.start();
            logger.log("Got here");
            playing = true;
            paused = false;
        }
    }

    /**
    * Get the playing state of this applet
    *
    * @return String containing "true" if playing, otherwise the empty string
    */
    public String isPlaying()
    {
        return playing ? "true" : "";
    }

    /**
    * Stop playing music and prepare a fresh pipeline for the next start.
    */
    public void stopPlaying()
    {
        logger.log("Pressed stop.");
        if (playing)
        {
            player.stop();
            player.removeListener(metadataListener);
            player.removeListener(producerListener);
            // The stopped pipeline is replaced with a fresh one, so the next startPlaying() can
            // resume it; listeners move to the new instance.
            player = PipelineFactory.newPipeline(instanceId, this.streamUrl, session);
            player.addListener(metadataListener);
            player.addListener(producerListener);
            if (bufferSize > 0) player.setBufferSize(bufferSize);
            playing = false;
            paused  = false;
            // Restarts the 5 s status window used by getPlayerStatus.
            statusTime = System.currentTimeMillis();
        }
    }

    public String isStopped()
    {
        // Reports "true" only when neither playing nor paused.
        return (playing || paused) ? "" : "true";
    }

    /**
    * Switch to the next track in the playlist
    */
    public void nextTrack()
    {
    }

    /**
    * Switch to the previous track in the playlist
    */
    public void prevTrack()
    {
    }

    public String getTrack()
    {
        return "Not Implemented";
    }

    /**
    * Skip the introduction clip and begin playing real music
    */
    public void skipIntroClip()
    {
    }

    /**
    * Pauses this applet when playing and resumes it when paused.
    */
    public void pauseUnpause()
    {
        logger.log("Pressed pause.");
        // Pause toggles only between playing and paused; in the stopped state it does nothing.
        if (playing)
        {
            statusTime = System.currentTimeMillis();
            player.pause();
            playing = false;
            paused = true;
        }

        else if (paused)
        {
            player.start();
            playing = true;
            paused = false;
        }
    }

    public String isPaused()
    {
        return paused ? "true" : "";
    }

    /**
    * Set the output volume
    *
    * @param volumeStr int representing a percentage between 0% and 100%
    */
    public void setVolume(String volumeStr)
    {
        // Throws NumberFormatException on non-numeric input. Out-of-range values snap to 100, so
        // 150 or -5 both mean full volume.
        int volume = Integer.parseInt(volumeStr);

        if (volume < 0 || volume > 100) volume = 100;
        // Example: "40" gives gain 0.4.
        float gainLevel = volume / 100f;

        logger.log("Volume changed to " + gainLevel + ".");
        player.getPlayer().setVolume(gainLevel);
    }

    /**
    * Return the output volume
    *
    * @return int representing the gain percentage
    */
    public String getVolume()
    {
        return Integer.toString((int)(player.getPlayer().getVolume() * 100));
    }

    public String getBufferLevel()
    {
        if (player == null || player.getCurrentBuffer() == null) return "0";
        int bufferLevel = (int) (player.getCurrentBuffer().getFillRatio() * 100);
        // The fill level can exceed 1.0, so the percentage is capped at 100.
        return Integer.toString(bufferLevel > 100 ? 100 : bufferLevel);
    }

    /**
    * Get the buffer length in seconds
    *
    * @return a string containing the time in seconds
    */
    public String getBufferSeconds()
    {
        return Float.toString(player.getPosition() / 1000f);
    }

    /**
    * Return the amount of time in the buffer in milliseconds.
    *
    * @return buffer size in ms
    */
    public int getBufferMillis()
    {
        if (player == null) return 0;

        try
        {
            // The pipeline may not have a position source yet; the NullPointerException from that
            // case is reported as 0 ms.
            return player.getPosition();
        }

        catch (NullPointerException error)
        {
            return 0;
        }
    }

    public String getPlayerStatus()
    {
        // Side effect: every poll also updates the browser status bar.
        showStatus("Buffer Status: " + getBufferLevel() + "%");

        if (paused)
        {
            // "pausing" is shown until the producer confirms the stall through onPause, then
            // "paused".
            return !stalled ? messages.getString("pausing") : messages.getString("paused");
        }

        if (!playing)
        {
            return messages.getString("stopped");
        }

        else if (player != null && player.getPlayer() != null && player.getPlayer().isPlaying())
        {
            return messages.getString("playing");
        }

        else if (player != null && player.isReady())
        {
            // A pipeline that is ready but not playing is waiting in the external race.
            return messages.getString("connection_race");
        }

        else if (player != null && player.getCurrentBuffer() != null && player.getCurrentBuffer().isBuffering())
        {
            return (getBufferLevel().equals("0")) ? messages.getString("reconnecting") : messages.getString("preparing_audio") + " " + getBufferLevel()+"%";
        }

        else if (statusKey != null)
        {
            // An error status from decodeError stays visible for 5 seconds, then it is cleared.
            if ((System.currentTimeMillis() - statusTime) > 5000)
            {
                statusKey = null;
            }

            else
            {
                return messages.getString(statusKey);
            }
        }

        return messages.getString("playing");
    }

    /**
    * Get the playtime of the current track
    *
    * @return String containing the current playtime
    */
    public String getPlayTime()
    {
        if (player == null || player.getPlayer() == null) return "      00:00";
        // Whole seconds only. Example: 90061000000 µs is 90061 s, which gives 1 day, 1 h, 1 min, 1
        // s, shown as "01:01:01:01".
        long playTime = player.getPlayer().getPlayedMicros() / 1000000;
        int seconds = (int) playTime;

        int days  = seconds / 86400;
        int hours = (seconds -= (days * 86400)) / 3600;
        int mins  = (seconds -= (hours * 3600)) / 60;
        seconds -= (mins * 60);

        boolean full = false;

        String daysStr = Integer.toString(days);
        // Without days the day and hour fields become three spaces each, so the result is fixed
        // width, for example "      00:05".
        if (daysStr.length() >= 2) { daysStr += ":"; full = true; }
        else if (days == 0)  { daysStr = "   "; }
        else { daysStr = "0" + daysStr + ":"; full = true; }

        String hoursStr = Integer.toString(hours);
        if (hoursStr.length() == 2) { hoursStr += ":"; }
        else if (hours == 0 && !full) { hoursStr = "   "; }
        else { hoursStr = "0" + hoursStr + ":"; }

        String minutesStr = Integer.toString(mins);
        if (minutesStr.length() != 2) { minutesStr = "0" + minutesStr + ":"; }
        else { minutesStr += ":"; }

        String secondsStr = Integer.toString(seconds);
        if (secondsStr.length() == 2) {  }
        else { secondsStr = "0" + secondsStr; }

        return daysStr + hoursStr + minutesStr + secondsStr;
    }

    /**
    * report an error to the log
    *
    * @param error issue found while running the player
    */
    public void reportError(Throwable error)
    {
        /* send stack trace to log */
        logger.log("Exception class: " + error.getClass().getName());
        logger.log("Exception message: " + error.getMessage());

        StringWriter lw = new StringWriter();
        PrintWriter pw = new PrintWriter(lw);
        error.printStackTrace(pw);
        pw.flush();

        String[] lines = lw.getBuffer().toString().split("\n");
        // Starts at index 1 because the first line, the exception's toString(), was already logged
        // above.
        for (int i = 1; i < lines.length; i++) { logger.log("  " + lines[i].trim()); }
    }

    /**
    * report an error to the standard error stream in xml format
    *
    * @param error issue found while running the player
    */
    public void reportXmlError(Throwable error)
    {
        StringWriter lw = new StringWriter();
        PrintWriter  pw = new PrintWriter(lw);

        pw.println("<?xml version='1.0' encoding='ISO-8859-1' ?>");
        pw.println("<report>");
        try { pw.println("  <instance_id>" + instanceId + "</instance_id>"); } catch (Throwable nothingWeCanDo) {}
        // Each optional field has its own guard, so a null player or a denied property drops that
        // one line but the report is still written.
        try { pw.println("  <listening_time>" + (int)(player.getPlayer().getPlayedMicros() / 1000000) + "</listening_time>"); } catch (Throwable nothingWeCanDo) {}
        pw.println("  <stacktrace>");
        pw.println("    <exception_class>" + error.getClass().getName() +"</exception_class>");
        pw.println("    <exception_message>" + error.getMessage() +"</exception_message>");
        pw.println("    <stacktrace>");
        error.printStackTrace(pw);
        pw.println("    </stacktrace>");
        pw.println("  </stacktrace>");
        pw.println("  <environment>");
        try { pw.println("    <browser_vendor>"  + System.getProperty("browser.vendor") + "</browser_vendor>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <browser_version>" + System.getProperty("browser.version") + "</browser_version>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <http_agent>" + System.getProperty("http.agent") + "</http_agent>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <java_vendor>" + System.getProperty("java.vendor") + "</java_vendor>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <java_version>" + System.getProperty("java.version") + "</java_version>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <os_arch>" + System.getProperty("os.arch") + "</os_arch>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <os_name>" + System.getProperty("os.name") + "</os_name>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <os_version>" + System.getProperty("os.version") + "</os_version>"); }  catch (Throwable nothingWeCanDo) {}
        pw.println("  </environment>");
        pw.println("  <channel>");
        try { pw.println("    <stream_url>" + getParameter("streamurl") + "</stream_url>"); }  catch (Throwable nothingWeCanDo) {}
        try { pw.println("    <stream_name>" + getParameter("streamlbl") + "</stream_name>"); }  catch (Throwable nothingWeCanDo) {}
        pw.println("  </channel>");
        pw.println("</report>");

        pw.flush();
        System.err.println(lw.getBuffer().toString().trim());
    }

    /**
    * Interpret the exception caught while playing back the current audio stream
    * and set this controller appropriately
    *
    * @param error exception thrown while playing this audio stream
    */
    public void decodeError(Throwable error)
    {
        String exceptionType = error.getClass().getName();

        // Matches on the class-name suffix. FileNotFoundException does not end in "IOException",
        // so it reaches the second branch.
        if (exceptionType.endsWith("IOException") || exceptionType.endsWith("SocketException"))
        {
            statusKey = "error_downloading";
            statusTime = System.currentTimeMillis();
        }

        else if (exceptionType.endsWith("FileNotFoundException"))
        {
            statusKey = "error_stream_down";
            statusTime = System.currentTimeMillis();
        }
    }

    /**
    * Cached class reference used to obtain the logger
    */
    public static Class appClass = null;

    /**
    * Bridge into the private variable
    */
    public static Logger getLogger(HeadlessApplet me)
    {
        // Static accessors let the listener classes reach private state.
        return me.logger;
    }

    /**
    * Bridge into the private variable
    */
    public static void setStalled(HeadlessApplet me, boolean stalled)
    {
        me.stalled = stalled;
    }

    /**
    * Bridge into the private variable
    */
    public static boolean isPausedState(HeadlessApplet me)
    {
        return me.paused;
    }

    /**
    * Bridge into the private metadata handler
    */
    public static void forwardMetadata(HeadlessApplet me, Map comments)
    {
        me.applyMetadata(comments);
    }
}
