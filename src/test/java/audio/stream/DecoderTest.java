/*
 * Tests the Ogg Vorbis decoder end to end. decode feeds a file through a pipeline stage with empty
 * hooks into a Decoder, collecting the PCM bytes and each comment map it reports. The tests check
 * tone amplitudes per channel, the comments of a chained stream, a comment value containing an
 * equals sign, recovery after a page with a bad checksum, and refusal of a non-Vorbis stream.
 * Where a test edits the file, it recomputes the page checksum so that only the edit under test
 * makes a difference.
 */
package audio.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * The decoder fed the chunks of Ogg Vorbis files made with oggenc from known tones: mono.ogg is 2 s
 * of 440 Hz at a quarter of full scale with a little noise, 22050 Hz; stereo.ogg 1 s of 440 Hz left and
 * 660 Hz right at half scale, 44100 Hz.
 */
class DecoderTest {
    /**
     * Both collections fill over one decode call; JUnit makes a new instance per test, so each
     * test starts empty.
     */
    private final ByteArrayOutputStream pcm = new ByteArrayOutputStream();
    private final List<Map> comments = new ArrayList<>();

    /** Feeds the file in 4000-byte chunks, as a buffer delivers them, and runs the decoder on each. */
    private void decode(byte[] ogg) throws Exception {
        TaskExecutor executor = new TaskExecutor();
        try {
            Context context = executor.newHandle("test");
            // The buffer stage only carries chunks, so the test drives the decoder itself.
            BasePipeline buffer = new BasePipeline(context) {
                public void onStart() {
                }

                public void onStop() {
                }

                public void onRun() {
                }

                public void onFinish() {
                }
            };
            Decoder decoder = new Decoder(context, buffer);
            // Each comment map the decoder reports is recorded in order.
            decoder.addListener((PipelineListener) comments::add);
            decoder.addListener(new StreamListener() {
                public void onChunk(Producer p, DataChunk chunk) {
                    byte[] b = new byte[chunk.size()];
                    // Only the byte count that read returns is written out.
                    pcm.write(b, 0, chunk.read(b, 0, 0, b.length));
                }

                public void onEnd(Producer p) {
                }

                public void onError(Producer p, Throwable t) {
                }

                public void onPause(Producer p) {
                }

                public void onStart(Producer p) {
                }
            });
            // Each chunk goes to the buffer's listeners, then one onRun lets the decoder consume
            // it; the last chunk may be shorter than 4000 bytes.
            for (int i = 0; i < ogg.length; i += 4000) {
                byte[] part = Arrays.copyOfRange(ogg, i, Math.min(ogg.length, i + 4000));
                buffer.listeners.onChunk(buffer, Shutdown.obtain(part, 0, part.length));
                decoder.onRun();
            }
        } finally {
            // The executor is shut down even when decoding throws, as it does in the refusal test.
            executor.shutdown();
        }
    }

    @Test
    void decodesMonoToTheToneItWasMadeFrom() throws Exception {
        decode(Fixture.resource("mono.ogg"));
        short[] s = Fixture.channel(pcm.toByteArray(), 1, 0);
        // 2 s at 22050 Hz is 44100 samples, and a quarter of full scale is 8192, allowed 300
        // either way; the 660 Hz check shows that no other tone is present.
        assertEquals(44100, s.length);
        assertEquals(8192, Fixture.amplitude(s, 0, s.length, 440, 22050), 300);
        assertTrue(Fixture.amplitude(s, 0, s.length, 660, 22050) < 300);
    }

    @Test
    void decodesStereoChannelsApart() throws Exception {
        decode(Fixture.resource("stereo.ogg"));
        byte[] b = pcm.toByteArray();
        short[] left = Fixture.channel(b, 2, 0);
        short[] right = Fixture.channel(b, 2, 1);
        // 1 s at 44100 Hz is 44100 frames per channel, and half scale is 16384.
        assertEquals(44100, left.length);
        assertEquals(16384, Fixture.amplitude(left, 0, 44100, 440, 44100), 400);
        assertEquals(16384, Fixture.amplitude(right, 0, 44100, 660, 44100), 400);
        assertTrue(Fixture.amplitude(left, 0, 44100, 660, 44100) < 300);
    }

    @Test
    void handsTheCommentsOnOncePerStreamAndDecodesAChainedStream() throws Exception {
        byte[] mono = Fixture.resource("mono.ogg");
        byte[] stereo = Fixture.resource("stereo.ogg");
        byte[] chained = Arrays.copyOf(mono, mono.length + stereo.length);
        System.arraycopy(stereo, 0, chained, mono.length, stereo.length);
        decode(chained);
        // There is one comment map per chained stream. The PCM is 44100 mono samples of 2 bytes
        // (88200) plus 44100 stereo frames of 4 bytes (176400).
        assertEquals(2, comments.size());
        assertEquals("Mono Tone", comments.get(0).get("title"));
        assertEquals("Test Artist", comments.get(0).get("artist"));
        assertEquals("Stereo Tone", comments.get(1).get("title"));
        assertEquals(44100 * 2 + 44100 * 4, pcm.size());
    }

    @Test
    void keepsAnEqualsSignInACommentValue() throws Exception {
        byte[] ogg = Fixture.resource("mono.ogg");
        int page = 58;
        // In an Ogg page header, byte 26 holds the segment count and the lacing values follow from
        // byte 27; their sum is the body length.
        int segments = ogg[page + 26];
        int length = 0;
        for (int i = 0; i < segments; i++) {
            length += ogg[page + 27 + i] & 255;
        }
        int title = new String(ogg, StandardCharsets.ISO_8859_1).indexOf("title=Mono Tone");
        // Offset 10 in title=Mono Tone is the space, so the value becomes Mono=Tone and must keep
        // everything after the first equals sign.
        ogg[title + 10] = '=';
        FrameHeader header = new FrameHeader();
        header.buffer = ogg;
        header.offset = page;
        header.length = 27 + segments;
        header.data = ogg;
        header.dataOffset = page + 27 + segments;
        header.dataLength = length;
        // The checksum field, bytes 22 to 25 of the page, is zeroed as Ogg requires for computing
        // it, and then updateCrc refreshes it so the page still passes.
        Arrays.fill(ogg, page + 22, page + 26, (byte) 0);
        header.updateCrc();
        decode(ogg);
        assertEquals("Mono=Tone", comments.get(0).get("title"));
    }

    @Test
    void skipsAPageWhoseChecksumFailsAndDecodesWhatFollows() throws Exception {
        byte[] ogg = Fixture.resource("mono.ogg");
        int page = 0;
        // The loop stops at the third OggS capture pattern, which is the start of the third page.
        for (int i = 0, found = 0; found < 3; i++) {
            if (ogg[i] == 'O' && ogg[i + 1] == 'g' && ogg[i + 2] == 'g' && ogg[i + 3] == 'S' && ++found == 3) {
                page = i;
            }
        }
        // Flipping one byte inside that page breaks its checksum; the decoder must skip the page
        // and carry on.
        ogg[page + 300] ^= 0x55;
        decode(ogg);
        short[] s = Fixture.channel(pcm.toByteArray(), 1, 0);
        // The result must be fewer than the full 44100 samples yet more than 11025, which is half
        // a second; the amplitude check leaves out 2048 samples at each end.
        assertTrue(s.length > 11025 && s.length < 44100, "samples: " + s.length);
        assertEquals(8192, Fixture.amplitude(s, 2048, s.length - 2048, 440, 22050), 400);
    }

    @Test
    void refusesAnOggStreamThatIsNotVorbis() throws Exception {
        byte[] ogg = Fixture.resource("mono.ogg");
        // The first page has one segment, so its packet begins at byte 28; this changes the last
        // letter of the six-letter signature after the packet type byte.
        ogg[28 + 6] = 'z';
        FrameHeader page = new FrameHeader();
        page.buffer = ogg;
        page.length = 28;
        page.data = ogg;
        page.dataOffset = 28;
        page.dataLength = ogg[27];
        Arrays.fill(ogg, 22, 26, (byte) 0);
        page.updateCrc();
        Exception e = assertThrows(IllegalStateException.class, () -> decode(ogg));
        assertEquals("Ogg stream doesn't contain Vorbis data.", e.getMessage());
    }
}
