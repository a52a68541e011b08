/*
 * Shows the player's status in a single column of four rows: message, progress bar, play time and
 * stream info. The message texts are looked up by key in the bundle it is given.
 */
package com.dalmelin;

import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;

/**
 * The player applet's status: a message or a progress bar, the play time and the stream info.
 */
public class StatusPanel extends JPanel
{
    private ResourceBundle messages;
    private JLabel         message  = new JLabel(" ");
    private JProgressBar   progress = new JProgressBar(0, 100);
    private JLabel         playTime = new JLabel("0:00");
    private JLabel         info     = new JLabel(" ");

    public StatusPanel(ResourceBundle messages)
    {
        super(new GridLayout(0, 1));
        this.messages = messages;
        progress.setStringPainted(true);
        // The bar stays hidden until showProgress, and showMessage hides it again.
        progress.setVisible(false);
        add(message);
        add(progress);
        add(playTime);
        add(info);
    }

    public void setStreamInfo(String streamInfo)
    {
        info.setText(streamInfo);
    }

    /**
     * Shows the text of a message key, or nothing for null.
     */
    public void showMessage(String key)
    {
        message.setText(key == null ? " " : messages.getString(key));
        progress.setVisible(false);
    }

    public void showProgress(String key, int percent)
    {
        message.setText(messages.getString(key));
        progress.setValue(percent);
        progress.setVisible(true);
    }

    public void setPlayTime(long millis)
    {
        long seconds = millis / 1000;
        // Minutes are not capped at an hour: 65432 ms is 65 s, shown as 1:05, and 3725000 ms is
        // shown as 62:05.
        playTime.setText(seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + seconds % 60);
    }
}
