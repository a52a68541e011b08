/*
 * Relays producer events from the audio stream to the player applet, logging each through the
 * applet's logger. Errors are the exception: they go to standard error first and then to the
 * applet's reportError and decodeError, in that order. Start events clear the applet's stalled
 * flag. Pause events set that flag only while the applet is in its paused state, so a pause the
 * applet did not request leaves the flag unset.
 */
package com.dalmelin;

import audio.stream.DataChunk;
import audio.stream.Player;
import audio.stream.Producer;
import audio.stream.StreamListener;

/**
* Receives producer events for the player applet
*/
public final class PlayerStreamListener implements StreamListener
{
    public final PlayerApplet applet;

    /**
    * Class constructor
    */
    public PlayerStreamListener(PlayerApplet applet)
    {
        this.applet = applet; 
    }

    /**
    * Notification of a fatal error
    */
    public final void onError(Producer source, Throwable error)
    {
        System.err.println("Producer " + source.toString() + " had error: ");
        applet.reportError(error);
        applet.decodeError(error);
    }

    /**
    * Notification of completion
    */
    public final void onEnd(Producer source)
    {
        PlayerApplet.getLogger(applet).log("Producer " + source.toString() + " finished.");
    }

    /**
    * Notification of data
    */
    public final void onChunk(Producer source, DataChunk chunk)
    {
        PlayerApplet.getLogger(applet).log("Producer " + source.toString() + " produced " + chunk.size() + " bytes.");
    }

    /**
    * Notification that this producer has started operating
    */
    public final void onStart(Producer source)
    {
        PlayerApplet.getLogger(applet).log("Producer " + source.toString() + " started.");
        // Only Player sources carry stream info, so other producers skip the status panel update.
        if (source instanceof Player) PlayerApplet.getStatusPanel(applet).setStreamInfo(((Player) source).getStreamInfo());
        PlayerApplet.setStalled(applet, false);
    }

    /**
    * Notification that this producer has stopped
    */
    public final void onPause(Producer source)
    {
        PlayerApplet.getLogger(applet).log("Producer " + source.toString() + " stopped.");
        if (PlayerApplet.isPausedState(applet)) PlayerApplet.setStalled(applet, true);
    }
}
