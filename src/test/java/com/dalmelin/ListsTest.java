/*
 * Starts the applet on several kinds of stream list and checks the order of play by song title,
 * which URLs the test server was asked for, the race's prober threads and the lines of the log.
 * Tests that read the log first pop the log repository until it gives an empty string, so lines
 * left by earlier tests are not counted.
 */
package com.dalmelin;

import static audio.stream.Fixture.await;
import static audio.stream.Fixture.requests;
import static audio.stream.Fixture.size;
import static audio.stream.Fixture.url;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import audio.stream.ConnectionProber;
import audio.stream.Fixture;
import audio.stream.LogManager;

/**
 * Lists, playlists, races and errors through the applet.
 */
class ListsTest {
    private HeadlessApplet applet;

    @AfterEach
    void destroy() {
        if (applet != null) {
            applet.destroy();
        }
    }

    /**
     * The titles must change in this order, so mono.ogg plays before stereo.ogg.
     */
    private void playsMonoThenStereo() throws InterruptedException {
        await("the first track", 20000, () -> applet.getSongTitle().equals("Mono Tone"));
        await("the second track", 20000, () -> applet.getSongTitle().equals("Stereo Tone"));
        assertEquals("Other Artist", applet.getSongArtist());
    }

    @Test
    void playsNumberedStreamUrlsInOrder() throws Exception {
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("mono.ogg"), "streamurl_1", url("stereo.ogg"),
                "streambuffer", "1");
        playsMonoThenStereo();
    }

    @Test
    void playsTheLinesOfAPlaylist() throws Exception {
        // The playlist goes into Fixture.pages under the name that url() then points at, with one
        // stream URL per line.
        Fixture.pages.put("list.m3u", (url("mono.ogg") + "\n" + url("stereo.ogg") + "\n").getBytes());
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("list.m3u"), "streambuffer", "1");
        playsMonoThenStereo();
    }

    @Test
    void logsAPlaylistThatIsNotThere() throws Exception {
        while (!LogManager.getRepository().pop().equals("")) {
        }
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("gone.m3u"));
        List<String> log = new ArrayList<>();
        // getLogLine hands out one line per call, so each poll appends the next line and the check
        // runs over every line seen so far.
        await("the error", 5000, () -> {
            log.add(applet.getLogLine());
            return log.contains("Exception message: Server responded with error: 404")
                    && log.contains("Producer pipeline had error: ");
        });
        assertEquals("Connecting...", applet.getPlayerStatus());
        assertEquals("2.91", applet.getVersion());
    }

    @Test
    void playsTheEntryBeforeTheRaceWinnerThenTheWinner() throws Exception {
        // Comma-separated entries form a race; mono.ogg and stereo.ogg must play in that order,
        // while first.ogg and last.ogg are never requested.
        applet = Fixture.start(new HeadlessApplet(), "streamurl", String.join(",", url("first.ogg"),
                Fixture.deadUrl(), url("mono.ogg"), url("stereo.ogg"), url("last.ogg")), "streambuffer", "1");
        playsMonoThenStereo();
        assertEquals(0, requests("first.ogg") + requests("last.ogg"));
    }

    @Test
    void stopsARaceThatNoEntryWins() throws Exception {
        applet = Fixture.start(new HeadlessApplet(), "streamurl", String.join(",", url("mono.ogg"),
                Fixture.deadUrl(), url("stereo.ogg"), Fixture.deadUrl()));
        // Exactly one prober thread runs while no entry has won, and stopPlaying must end it.
        await("the race", 5000, () -> probers() == 1);
        applet.stopPlaying();
        await("the race to end", 5000, () -> probers() == 0);
    }

    /**
     * Counts the live threads that are ConnectionProber instances, since getAllStackTraces lists
     * only live threads.
     */
    private static long probers() {
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof ConnectionProber).count();
    }

    @Test
    void playsWhenStartedAsSoonAsTheExternalRaceIsReady() throws Exception {
        Path out = Fixture.audioOut();
        // With externalrace set, starting the applet runs the race but plays nothing until
        // startPlaying.
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("mono.ogg"), "externalrace", "true",
                "streambuffer", "1");
        long end = System.currentTimeMillis() + 5000;
        // Spins without sleeping and fails once five seconds pass, so startPlaying follows
        // readiness closely.
        while (!applet.getRaceStatus().equals("true")) {
            assertTrue(System.currentTimeMillis() < end);
        }
        applet.startPlaying();
        await("audio", 20000, () -> size(out) > 22050);
    }

    @Test
    void waitsForTheExternalRace() throws Exception {
        Path out = Fixture.audioOut();
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("mono.ogg"), "externalrace", "true",
                "streambuffer", "1");
        assertEquals("", applet.isPlaying());
        assertEquals("false", applet.getRaceStatus());
        await("ready", 5000, () -> applet.getRaceStatus().equals("true"));
        Thread.sleep(1000);
        assertEquals(0, size(out));
        applet.startPlaying();
        assertEquals("true", applet.isPlaying());
        await("audio", 20000, () -> size(out) > 22050);
    }

    @Test
    void reportsADownloadErrorToTheLog() throws Exception {
        while (!LogManager.getRepository().pop().equals("")) {
        }
        applet = Fixture.start(new HeadlessApplet(), "streamurl", url("missing.ogg"));
        List<String> log = new ArrayList<>();
        await("the error", 10000, () -> {
            log.add(applet.getLogLine());
            // indexOf gives -1 until the error line arrives, and the two lines after it, the
            // exception class and its message, must be in as well.
            int at = log.indexOf("Producer player had error: ");
            return at > 0 && log.size() > at + 2;
        });
        // A lone URL is retried after the 404, so the status reads Reconnecting...
        assertEquals("Reconnecting...", applet.getPlayerStatus());
        assertTrue(log.get(0).startsWith("Version = 2.91"));
        int at = log.indexOf("Producer player had error: ");
        assertEquals("Exception class: java.io.IOException", log.get(at + 1));
        assertEquals("Exception message: Server responded with error: 404", log.get(at + 2));
        applet.destroy();
        applet = null;
        // The log repository is reached statically rather than through an applet, so it is drained
        // again before a never-started applet is asked for a line; with none left, it gives an
        // empty string.
        while (!LogManager.getRepository().pop().equals("")) {
        }
        assertEquals("", new HeadlessApplet().getLogLine());
    }
}
