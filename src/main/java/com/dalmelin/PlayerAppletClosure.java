/*
 * Turns each pipeline metadata update into one song-info string on the applet. It gives "title by
 * artist" when both values are non-empty, the title alone when only the title is set, and
 * otherwise the artist value as it is.
 */
package com.dalmelin;

import java.util.Map;

import audio.stream.PipelineListener;

public final class PlayerAppletClosure implements PipelineListener
{
    public final PlayerApplet applet;
    
    /**
     * Class constructor
     */
    public PlayerAppletClosure(PlayerApplet applet)
    {
        this.applet = applet;
    }

    /**
    * called indirectly by player when it receives new metadata
    */
    public final void onUpdate(Map comments)
    {
        String title  = (String)comments.get("title");
        String artist = (String)comments.get("artist");

        if (title != null && !title.isEmpty() && artist != null && !artist.isEmpty())
        { 
            PlayerApplet.setSongInfo(applet, title + " by " + artist);
        }

        else if (title != null && !title.isEmpty())
        {
            PlayerApplet.setSongInfo(applet, title);
        }

        else
        {
            // Reached when the title is null or empty. The artist may itself be null or empty and
            // is passed on unchanged.
            PlayerApplet.setSongInfo(applet, artist);
        }
    }
}
