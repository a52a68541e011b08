/*
 * Tests three shared parts separately: a task that throws must not stop the executor's later
 * tasks, a chunk built from an offset and length must read just those bytes, and a log level must
 * come back equal after Java serialization.
 */
package audio.stream;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The parts every pipeline rests on: the one worker thread, the chunk pool and the log levels.
 */
class SharedPartsTest {

    @Test
    void runsLaterTasksAfterATaskThrows() throws Exception {
        TaskExecutor executor = new TaskExecutor();
        CountDownLatch ran = new CountDownLatch(1);
        Context context = executor.newHandle("test");
        // The first task throws; the second, scheduled later, counts down the latch only if the
        // executor kept running.
        context.schedule(() -> {
            throw new IllegalStateException("task failed");
        }, 10);
        context.schedule(ran::countDown, 100);
        try {
            // Waits up to 2 seconds for the later task, and the executor is shut down either way.
            assertEquals(true, ran.await(2, TimeUnit.SECONDS));
        } finally {
            executor.shutdown();
        }
    }

    @Test
    void takesAChunkFromTheMiddleOfAnArray() {
        // Offset 2 and length 3 of the bytes 1 to 6 select 3, 4 and 5.
        DataChunk chunk = Shutdown.obtain(new byte[] {1, 2, 3, 4, 5, 6}, 2, 3);
        byte[] read = new byte[3];
        assertEquals(3, chunk.size());
        assertEquals(3, chunk.read(read, 0, 0, 3));
        assertArrayEquals(new byte[] {3, 4, 5}, read);
    }

    @Test
    void keepsALevelThroughSerialization() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(Level.ERROR);
        }
        Object level = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        // Checks equality after readObject rather than identity, plus the name given by toString.
        assertEquals(Level.ERROR, level);
        assertEquals("ERROR", level.toString());
    }
}
