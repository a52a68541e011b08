/*
 * Runs a streaming audio player inside an applet window. The constructor makes a random instance
 * id and loads the message texts. init joins the stream URLs, reads the buffer size, builds the
 * song line and status panel, and creates the task executor. Each start builds a new pipeline on
 * that executor with two listeners and starts it together with a half-second timer. stop ends the
 * timer and drops the pipeline, destroy shuts down the executor, and pauseUnpause switches between
 * the playing and paused flags.
 */
package com.dalmelin;

import java.awt.BorderLayout;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.PropertyResourceBundle;
import java.util.Random;
import java.util.ResourceBundle;

import javax.swing.JApplet;
import javax.swing.JLabel;
import javax.swing.Timer;

import audio.stream.ExecutorFactory;
import audio.stream.LogManager;
import audio.stream.Logger;
import audio.stream.PipelineFactory;
import audio.stream.Shutdown;
import audio.stream.StreamPipeline;
import audio.stream.TaskExecutor;

/**
 * The visible player: the headless applet's parameters and pipeline, a song line and a status
 * panel that a timer refreshes.
 */
public class PlayerApplet extends JApplet
{
    private Logger              logger         = null;
    private TaskExecutor        session        = null;
    private StreamPipeline      player         = null;
    private ResourceBundle      messages       = null;
    private StatusPanel         statusPanel    = null;
    private JLabel              songInfo       = new JLabel(" ");
    private Timer               timer          = null;
    /**
     * Starts 30 seconds in the past, so the first error that decodeError sees passes its 6-second
     * gate.
     */
    private long                statusTime     = System.currentTimeMillis() - 30000;
    private boolean             playing        = true;
    private boolean             paused         = false;
    private boolean             stalled        = false;
    private String              instanceId     = "";
    private String              streamUrl      = null;
    private int                 bufferSize     = -1;

    public PlayerApplet()
    {
        long now = 0;
        Random r = new Random();
        while ((now = r.nextLong()) < 10000) ;
        instanceId = Long.toString(now, 36);

        try
        {
            // The texts come from messages.properties next to this class; on an IOException the
            // trace is printed and messages stays null.
            InputStream in = getClass().getResource("messages.properties").openStream();
            messages = new PropertyResourceBundle(in);
            in.close();
        }

        catch (IOException error)
        {
            error.printStackTrace();
        }
    }

    /**
    * Initialize this applet: logging, the window and the pipeline's settings.
    */
    public void init()
    {
        super.init();
        LogManager.configure(getCodeBase());
        logger = LogManager.getLogger(PlayerApplet.class);
        logger.log("Version = 2.91 Instance UID = " + instanceId);

        streamUrl = getParameter("streamurl");
        if (streamUrl == null) streamUrl = "";
        String streamUrlStr = null;
        // The numbered parameters streamurl_1, streamurl_2 and so on are appended,
        // comma-separated, up to the first missing number. For example, streamurl a with
        // streamurl_1 b and no streamurl_2 gives a,b, and without streamurl it gives just b.
        for (int streamCount = 1; (streamUrlStr = getParameter("streamurl_" + streamCount)) != null; streamCount++)
        {
            streamUrl += (streamUrl.equals("") ? "" : ",") + streamUrlStr;
        }

        statusPanel = new StatusPanel(messages);
        getContentPane().add(songInfo, BorderLayout.NORTH);
        getContentPane().add(statusPanel, BorderLayout.CENTER);

        // One executor serves every pipeline this applet starts, and it is shut down only in
        // destroy.
        session = ExecutorFactory.newExecutor();
        String streamBufferStr = getParameter("streambuffer");
        if (streamBufferStr != null && !streamBufferStr.equals(""))
        {
            // An unparsable value leaves bufferSize at -1, and start passes on only positive
            // sizes.
            try { bufferSize = Integer.parseInt(streamBufferStr); } catch (NumberFormatException error) {};
        }

        timer = new Timer(500, new StatusTimerListener(this));
    }

    /**
    * Plays a fresh pipeline: stop() ends the last one, so a start after it plays again.
    */
    public void start()
    {
        super.start();
        // A new pipeline is built each time because stop discards the old one; its listeners are
        // attached before it starts.
        player = PipelineFactory.newPipeline(instanceId, streamUrl, session);
        player.addListener(new PlayerAppletClosure(this));
        player.addListener(new PlayerStreamListener(this));
        if (bufferSize > 0) player.setBufferSize(bufferSize);
        playing = true;
        paused = false;
        player.start();
        timer.start();
    }

    public void stop()
    {
        super.stop();
        timer.stop();
        // Clearing the field makes getPipeline return null until the next start.
        if (player != null) { player.stop(); player = null; }
        Shutdown.clear();
    }

    public void destroy()
    {
        logger.log("Destroy called for " + instanceId + ".");
        super.destroy();
        session.shutdown();
    }

    /**
    * Pauses this applet when playing and resumes it when paused.
    */
    public void pauseUnpause()
    {
        logger.log("Pressed pause.");
        if (playing)
        {
            // Pausing resets statusTime, so decodeError shows no error for 6 seconds afterwards.
            statusTime = System.currentTimeMillis();
            player.pause();
            playing = false;
            paused = true;
        }

        else if (paused)
        {
            // Resuming calls start on the same pipeline; when neither flag is set, nothing
            // happens.
            player.start();
            playing = true;
            paused = false;
        }
    }

    /**
    * report an error to the log
    */
    public void reportError(Throwable error)
    {
        logger.log("Exception class: " + error.getClass().getName());
        logger.log("Exception message: " + error.getMessage());
        StringWriter lw = new StringWriter();
        error.printStackTrace(new PrintWriter(lw, true));
        String[] lines = lw.getBuffer().toString().split("\n");
        // The first trace line repeats the class and message logged above, so logging starts from
        // the second line, trimmed.
        for (int i = 1; i < lines.length; i++) { logger.log("  " + lines[i].trim()); }
    }

    /**
    * Shows the status that the error calls for for 5 seconds. A live stream retries every second
    * or so: errors within 6 seconds of the one shown are not shown, so the progress shows between.
    */
    public void decodeError(Throwable error)
    {
        String exceptionType = error.getClass().getName();
        String statusKey = null;
        // Matching is on the end of the class name. The name FileNotFoundException does not end in
        // IOException, so it reaches the second test; any other error shows nothing.
        if (exceptionType.endsWith("IOException") || exceptionType.endsWith("SocketException")) statusKey = "error_downloading";
        else if (exceptionType.endsWith("FileNotFoundException")) statusKey = "error_stream_down";
        // Example: with an error shown at t, one at t+3000 ms is dropped, while one at t+7000 ms
        // is shown and restarts the gate.
        if (statusKey == null || System.currentTimeMillis() - statusTime < 6000) return;
        statusTime = System.currentTimeMillis();
        statusPanel.showMessage(statusKey);
    }

    /**
     * The static accessors take the applet as an argument and read or set its fields directly.
     */
    public static void setSongInfo(PlayerApplet me, String songInfo)
    {
        me.songInfo.setText(songInfo);
    }

    public static Logger getLogger(PlayerApplet me)
    {
        return me.logger;
    }

    public static StatusPanel getStatusPanel(PlayerApplet me)
    {
        return me.statusPanel;
    }

    public static void setStalled(PlayerApplet me, boolean stalled)
    {
        me.stalled = stalled;
    }

    public static boolean isStalled(PlayerApplet me)
    {
        return me.stalled;
    }

    public static boolean isPausedState(PlayerApplet me)
    {
        return me.paused;
    }

    public static StreamPipeline getPipeline(PlayerApplet me)
    {
        return me.player;
    }

    public static long getStatusTime(PlayerApplet me)
    {
        return me.statusTime;
    }
}
