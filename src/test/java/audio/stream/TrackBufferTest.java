/*
 * Tests a TrackBuffer between a download stage with empty hooks and a listener that records each
 * chunk and the end. With a target size of 1, it passes on one chunk per requestData, and after
 * the download stops it drains the rest and ends.
 */
package audio.stream;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The buffer between a download and its decoder.
 */
class TrackBufferTest {

    @Test
    void holdsEachNextChunkBackUntilTheDecoderAsksAndEndsOnceDrained() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        BasePipeline download = new BasePipeline(executor.newHandle("download")) {
            public void onStart() {
            }

            public void onStop() {
            }

            public void onRun() {
            }

            public void onFinish() {
            }
        };
        TrackBuffer buffer = new TrackBuffer(executor.newHandle("buffer"), download);
        List<Object> out = new ArrayList<>();
        buffer.listeners.addListener(new StreamListener() {
            public void onChunk(Producer p, DataChunk chunk) {
                out.add(chunk);
            }

            public void onEnd(Producer p) {
                out.add("end");
            }

            public void onError(Producer p, Throwable t) {
            }

            public void onPause(Producer p) {
            }

            public void onStart(Producer p) {
            }
        });
        // With a target of 1 and ten 4000-byte chunks queued, the buffer is no longer filling.
        buffer.setTargetSize(1);
        for (int i = 0; i < 10; i++) {
            download.listeners.onChunk(download, Shutdown.obtain(new byte[4000], 0, 4000));
        }
        assertEquals(false, buffer.isBuffering());
        // The first run sends one chunk unasked, and a second run sends nothing until requestData
        // is called.
        buffer.onRun();
        assertEquals(1, out.size());
        buffer.onRun();
        assertEquals(1, out.size());
        buffer.requestData();
        buffer.onRun();
        assertEquals(2, out.size());

        download.stop();
        // Up to 20 request-and-run rounds drain the remaining eight chunks and deliver the end,
        // which comes last as the eleventh entry.
        for (int i = 0; i < 20 && !buffer.isFinished(); i++) {
            buffer.requestData();
            buffer.onRun();
        }
        assertTrue(buffer.isFinished());
        assertEquals(11, out.size());
        assertEquals("end", out.get(10));
        executor.shutdown();
    }
}
