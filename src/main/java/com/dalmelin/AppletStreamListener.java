package com.dalmelin;

import audio.stream.DataChunk;
import audio.stream.Producer;
import audio.stream.StreamListener;

/**
* Receives producer events for the headless applet
*/
public final class AppletStreamListener implements StreamListener
{
    /**
     * Forwards producer events to the applet's logging and status state.
     */
    public final HeadlessApplet applet;

    /**
    * Class constructor
    */
    public AppletStreamListener(HeadlessApplet applet)
    {
        this.applet = applet;
    }

    /**
    * Notification of a fatal error.
    */
    public final void onError(Producer source, Throwable error)
    {
        HeadlessApplet.getLogger(applet).log("Producer " + source.toString() + " had error: ");
        applet.reportError(error);
        applet.decodeError(error);
    }

    /**
    * Notification of completion
    */
    public final void onEnd(Producer source)
    {
    }

    /**
    * Notification of data
    */
    public final void onChunk(Producer source, DataChunk chunk)
    {
    }

    /**
    * Notification that this producer has started operating
    */
    public final void onStart(Producer source)
    {
        // Clears the stall as soon as the producer starts again.
        HeadlessApplet.setStalled(applet, false);
    }

    /**
    * Notification that this producer has stopped
    */
    public final void onPause(Producer source)
    {
        // Counts a producer pause as a stall only when the user paused; other pauses leave the
        // state unchanged.
        if (HeadlessApplet.isPausedState(applet)) HeadlessApplet.setStalled(applet, true);
    }
}
