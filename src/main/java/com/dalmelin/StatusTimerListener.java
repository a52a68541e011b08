/*
 * Refreshes the applet's status panel and browser status line on each timer tick from the
 * pipeline's buffer and player state. A tick does nothing unless the pipeline, its current buffer
 * and its player all exist. The panel message comes from the first matching case: paused and
 * stalled, within 5000 ms of the applet's status time, a ready pipeline, a playing player, a full
 * buffer, or else buffering progress. The buffer level and played time are then reported whichever
 * case ran.
 */
package com.dalmelin;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

public final class StatusTimerListener implements ActionListener
{
    public final PlayerApplet applet;

    /**
     * Class constructor
     */
    public StatusTimerListener(PlayerApplet applet)
    {
        this.applet = applet;
    }


    /**
    * Method called by the timer
    */
    public final void actionPerformed(ActionEvent e)
    {
        if (PlayerApplet.getPipeline(applet) == null        ||
            PlayerApplet.getPipeline(applet).getCurrentBuffer() == null ||
            PlayerApplet.getPipeline(applet).getPlayer() == null) return;

        try
        {      
            /* buffer fill level as a percentage */
            int bufferLevel = (int) (PlayerApplet.getPipeline(applet).getCurrentBuffer().getFillRatio() * 100);
            if (PlayerApplet.isPausedState(applet) && PlayerApplet.isStalled(applet)) 
            {
                PlayerApplet.getStatusPanel(applet).showMessage("paused");
            }

            else if ((System.currentTimeMillis() - PlayerApplet.getStatusTime(applet)) < 5000)
            {
                // Within 5000 ms of the status time the panel keeps whatever message it last
                // showed.
                ; /* do nothing */
            }

            else if (PlayerApplet.isPausedState(applet) && PlayerApplet.isStalled(applet))
            {
                PlayerApplet.getStatusPanel(applet).showMessage("paused");
            }

            else if (PlayerApplet.getPipeline(applet).isReady())
            {
                PlayerApplet.getStatusPanel(applet).showMessage("connection_race");
            }

            else if (PlayerApplet.getPipeline(applet).getPlayer().isPlaying()) 
            {
                if ((System.currentTimeMillis() - PlayerApplet.getStatusTime(applet)) > 5000)
                {
                    // A null message clears the panel while audio plays.
                    PlayerApplet.getStatusPanel(applet).showMessage(null);
                }
            }

            else if (bufferLevel >= 100)
            {
                PlayerApplet.getStatusPanel(applet).showMessage("please_wait");
            }

            else
            {
                PlayerApplet.getStatusPanel(applet).showProgress("preparing_audio", bufferLevel);
            }

            // The fill ratio can exceed 1, and the panel cases above use the raw level. Only the
            // status line is capped; for example, a ratio of 1.2 gives 120, shown as 100%.
            if (bufferLevel > 100) bufferLevel = 100;    
            applet.showStatus("Buffer Level: " + bufferLevel + "%");
            
            /* report the played time in milliseconds */
            long millis = PlayerApplet.getPipeline(applet).getPlayer().getPlayedMicros()/1000;
            // Played microseconds divided by 1000 give milliseconds; for example, 2500000 becomes
            // 2500.
            PlayerApplet.getStatusPanel(applet).setPlayTime(millis);
        }

        catch (NullPointerException error)
        {
            // A null met partway through ends this tick, and its remaining updates are skipped.
            ; /* do nothing */
        }
    }
}
