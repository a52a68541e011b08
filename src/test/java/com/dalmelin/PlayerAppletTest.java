/*
 * Checks the visible applet by reading its Swing components. The song line is the first component
 * of the content pane, and the status panel holds the status text, a progress bar, the play time
 * and the stream format at indexes 0 to 3.
 */
package com.dalmelin;

import static audio.stream.Fixture.await;
import static audio.stream.Fixture.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.JProgressBar;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import audio.stream.Fixture;
import stubs.AppletHost;

/**
 * The visible applet: its song line and the status panel that its timer refreshes.
 */
class PlayerAppletTest {
    private PlayerApplet applet;

    @AfterEach
    void destroy() {
        if (applet != null) {
            // Calls stop before destroy, in the order a browser uses.
            applet.stop();
            applet.destroy();
        }
    }

    private String song() {
        return ((JLabel) applet.getContentPane().getComponent(0)).getText();
    }

    private String panelText(int index) {
        return ((JLabel) PlayerApplet.getStatusPanel(applet).getComponent(index)).getText();
    }

    private JProgressBar progress() {
        return (JProgressBar) PlayerApplet.getStatusPanel(applet).getComponent(1);
    }

    @Test
    void showsTheBufferThenTheSongPlayTimeAndStreamInfo() throws Exception {
        Fixture.audioOut();
        applet = Fixture.start(new PlayerApplet(), "streamurl", url("mono.ogg"), "streambuffer", "1");
        // While buffering, the status reads Preparing audio and the progress bar shows a value
        // above zero.
        await("buffer progress", 10000, () -> panelText(0).equals("Preparing audio") && progress().isVisible()
                && progress().getValue() > 0);
        // Title and artist are joined with "by".
        await("the song", 20000, () -> song().equals("Mono Tone by Test Artist"));
        await("play time", 10000, () -> !panelText(2).equals("0:00"));
        // The format line gives codec, sample rate, channels and bitrate.
        assertEquals("Ogg Vorbis 22050 Hz, 1 ch, 24 kbit/s", panelText(3));
        // Once playing, the status text is a single space rather than empty.
        assertEquals(" ", panelText(0));
        applet.pauseUnpause();
        await("paused", 5000, () -> panelText(0).equals("Paused"));
    }

    @Test
    void playsAgainWhenTheBrowserStartsItAfterAStop() throws Exception {
        Path out = Fixture.audioOut();
        applet = Fixture.start(new PlayerApplet(), "streamurl", url("mono.ogg"), "streambuffer", "1");
        await("audio", 20000, () -> Fixture.size(out) > 22050);
        applet.stop();
        Thread.sleep(500);
        long stopped = Fixture.size(out);
        applet.start();
        await("audio again", 20000, () -> Fixture.size(out) > stopped + 11025);
        applet.pauseUnpause();
        await("paused", 5000, () -> panelText(0).equals("Paused"));
    }

    @Test
    void putsTitleAndArtistOnTheSongLine() {
        // No streamurl is given and start() is never called, so the closure is driven by hand
        // instead of by a stream.
        applet = new PlayerApplet();
        applet.setStub(new AppletHost(new HashMap<>()));
        applet.init();
        PlayerAppletClosure closure = new PlayerAppletClosure(applet);
        Map<String, String> comments = new HashMap<>();
        comments.put("title", "Only A Title");
        closure.onUpdate(comments);
        assertEquals("Only A Title", song());
        // An empty title counts as none, so the line falls back to the artist alone.
        comments.put("title", "");
        comments.put("artist", "Only An Artist");
        closure.onUpdate(comments);
        assertEquals("Only An Artist", song());
    }

    @Test
    void showsADownloadErrorForFiveSeconds() throws Exception {
        applet = Fixture.start(new PlayerApplet(), "streamurl", url("missing.ogg"));
        await("the error", 5000, () -> panelText(0).equals("Error downloading the stream"));
        // The error must stay up for more than four seconds before the status returns to Preparing
        // audio for the retry.
        long shown = System.currentTimeMillis();
        await("progress again", 8000, () -> panelText(0).equals("Preparing audio"));
        assertTrue(System.currentTimeMillis() - shown > 4000);
    }
}
