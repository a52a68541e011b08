/*
 * Plays mono.ogg through the headless applet by the calls a page's script makes and checks the
 * results, partly by reading back the file the sound device writes. play() starts the applet and
 * waits for the Playing status and half a second of output. The field keeps the applet so the
 * after-each hook can destroy whatever a test left running.
 */
package com.dalmelin;

import static audio.stream.Fixture.await;
import static audio.stream.Fixture.requests;
import static audio.stream.Fixture.size;
import static audio.stream.Fixture.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import audio.stream.Fixture;

/**
 * One lone stream played through the applet, as a page's script drives it; the stand-in sound
 * device writes what it plays (22050 Hz mono) to a file.
 */
class HeadlessAppletTest {
    private HeadlessApplet applet;
    private Path out;

    private void play() throws Exception {
        out = Fixture.audioOut();
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("mono.ogg"), "streambuffer", "1");
        // 22050 bytes is half a second, since 16-bit mono at 22050 Hz is 44100 bytes a second.
        await("playing", 20000, () -> applet.getPlayerStatus().equals("Playing") && size(out) > 22050);
    }

    @AfterEach
    void destroy() {
        if (applet != null) {
            applet.destroy();
        }
    }

    /** The amplitude of the 440 Hz tone in the last half second played. */
    private double level() throws Exception {
        // One channel gives one sample per frame, so the last 11025 samples are the last half
        // second at 22050 Hz.
        short[] s = Fixture.channel(Files.readAllBytes(out), 1, 0);
        return Fixture.amplitude(s, s.length - 11025, s.length, 440, 22050);
    }

    @Test
    void playsTheStreamAndGivesItsSongInfo() throws Exception {
        play();
        // 8192 is a quarter of the 16-bit full scale of 32768, and 400 allows about 5 percent
        // either way.
        assertEquals(8192, level(), 400);
        assertEquals("Mono Tone", applet.getSongTitle());
        assertEquals("Test Artist", applet.getSongArtist());
        // A comment the stream lacks comes back as an empty string, not null.
        assertEquals("", applet.getCommentValue("album"));
        assertTrue(Long.parseLong(applet.getLastSongChange()) > 0);
        String time = applet.getPlayTime();
        Thread.sleep(1100);
        assertNotEquals(time, applet.getPlayTime());
        // a lone URL is live: when the file ends it is fetched again and plays on
        await("a second fetch", 10000, () -> size(out) > 2 * 44100 + 22050);
        assertTrue(requests("mono.ogg") > 1);
    }

    @Test
    void pausesResumesStopsAndStartsAFreshPipeline() throws Exception {
        play();
        // The flags change at once, while the status reads Pausing... until Paused is reported
        // later.
        applet.pauseUnpause();
        assertEquals("true", applet.isPaused());
        assertEquals("", applet.isPlaying());
        assertEquals("Pausing...", applet.getPlayerStatus());
        await("paused", 5000, () -> applet.getPlayerStatus().equals("Paused"));
        // The 300 ms lets audio already on its way land before the size is taken; after that a
        // whole second must pass with no growth.
        Thread.sleep(300);
        long paused = size(out);
        Thread.sleep(1000);
        assertEquals(paused, size(out));
        applet.pauseUnpause();
        await("resumed", 5000, () -> size(out) > paused);

        applet.stopPlaying();
        assertEquals("true", applet.isStopped());
        assertEquals("Stopped", applet.getPlayerStatus());
        Thread.sleep(500);
        long stopped = size(out);
        int fetched = requests("mono.ogg");
        Thread.sleep(3000);
        assertEquals(stopped, size(out));
        assertEquals(fetched, requests("mono.ogg"));

        applet.startPlaying();
        assertEquals("true", applet.isPlaying());
        await("playing again", 20000, () -> size(out) > stopped + 11025);
    }

    @Test
    void playsAgainWhenTheBrowserStartsItAfterAStop() throws Exception {
        play();
        // stop() and start() are the browser's lifecycle calls, not the script's stopPlaying and
        // startPlaying.
        applet.stop();
        Thread.sleep(500);
        long stopped = size(out);
        applet.start();
        assertEquals("true", applet.isPlaying());
        await("playing again", 20000, () -> size(out) > stopped + 11025);
        applet.setVolume("40");
        assertEquals("40", applet.getVolume());
        applet.pauseUnpause();
        assertEquals("true", applet.isPaused());
    }

    @Test
    void setsTheVolume() throws Exception {
        play();
        double full = level();
        applet.setVolume("40");
        assertEquals("40", applet.getVolume());
        long from = size(out);
        // 2 * 55125 bytes is two and a half seconds, so the half second that level() reads comes
        // well after the change.
        await("quieter audio", 8000, () -> size(out) > from + 2 * 55125);
        // A volume of 40 should leave 0.4 of the full tone level, within 5 percent of full.
        assertEquals(0.4 * full, level(), 0.05 * full);
        applet.setVolume("150");
        assertEquals("100", applet.getVolume());
    }

    @Test
    void reportsTheBufferAndIdentity() throws Exception {
        play();
        int level = Integer.parseInt(applet.getBufferLevel());
        assertTrue(level >= 0 && level <= 100);
        assertTrue(Float.parseFloat(applet.getBufferSeconds()) > 0);
        assertTrue(applet.getBufferMillis() > 0);
        assertTrue(applet.getInstanceId().matches("[0-9a-z]{3,}"));
        assertEquals("2.91", applet.getVersion());
        assertEquals("Not Implemented", applet.getTrack());
    }

    @Test
    void destroyEndsTheDownloads() throws Exception {
        play();
        applet.destroy();
        applet = null;
        // The half second lets a request already under way be counted before the snapshot; three
        // more seconds must then pass without one.
        Thread.sleep(500);
        int fetched = requests("mono.ogg");
        Thread.sleep(3000);
        assertEquals(fetched, requests("mono.ogg"));
    }
}
