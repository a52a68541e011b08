/*
 * Provides one software mixer whose lines take 16-bit PCM, play it out at the format's byte rate
 * on a daemon clock thread and write the played bytes to a file rather than to a sound card.
 */
package stubs;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;
import javax.sound.sampled.spi.MixerProvider;

/**
 * Stand-in sound device, for machines without one: a mixer whose SourceDataLine plays PCM at the
 * real rate of its format and appends what it plays to the file named by the system property
 * stubs.audio.out (nowhere when unset).
 */
public final class FileMixerProvider extends MixerProvider {

    static final Mixer.Info INFO = new Mixer.Info("File mixer", "stubs", "Stand-in sound device", "1") {
    };
    static final DataLine.Info LINE_INFO = new DataLine.Info(SourceDataLine.class, new AudioFormat(
            AudioFormat.Encoding.PCM_SIGNED, AudioSystem.NOT_SPECIFIED, 16, AudioSystem.NOT_SPECIFIED,
            AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED, false));

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info != null && info != INFO) {
            throw new IllegalArgumentException("Not this provider's mixer: " + info);
        }
        return new FileMixer();
    }

    /** Shared by the mixer and its lines: no controls, no listeners. */
    abstract static class BaseLine implements Line {
        protected volatile boolean open = false;

        public void open() throws LineUnavailableException {
            open = true;
        }

        public void close() {
            open = false;
        }

        public boolean isOpen() {
            return open;
        }

        public Control[] getControls() {
            return new Control[0];
        }

        public boolean isControlSupported(Control.Type control) {
            return false;
        }

        public Control getControl(Control.Type control) {
            throw new IllegalArgumentException("No controls: " + control);
        }

        /**
         * Listeners are dropped, so no OPEN, START, STOP or CLOSE events reach them, unlike Java
         * Sound lines, which send these.
         */
        public void addLineListener(LineListener listener) {
        }

        public void removeLineListener(LineListener listener) {
        }
    }

    static final class FileMixer extends BaseLine implements Mixer {
        public Mixer.Info getMixerInfo() {
            return INFO;
        }

        public Line.Info getLineInfo() {
            return new Line.Info(Mixer.class);
        }

        public Line.Info[] getSourceLineInfo() {
            return new Line.Info[] {LINE_INFO};
        }

        public Line.Info[] getTargetLineInfo() {
            return new Line.Info[0];
        }

        public Line.Info[] getSourceLineInfo(Line.Info info) {
            return isLineSupported(info) ? getSourceLineInfo() : new Line.Info[0];
        }

        public Line.Info[] getTargetLineInfo(Line.Info info) {
            return new Line.Info[0];
        }

        public boolean isLineSupported(Line.Info info) {
            return info.matches(LINE_INFO);
        }

        public Line getLine(Line.Info info) throws LineUnavailableException {
            if (!isLineSupported(info)) {
                throw new IllegalArgumentException("Unsupported line: " + info);
            }
            AudioFormat[] formats = info instanceof DataLine.Info ? ((DataLine.Info) info).getFormats() : new AudioFormat[0];
            return new FileLine(formats.length > 0 ? formats[0] : null);
        }

        public int getMaxLines(Line.Info info) {
            return AudioSystem.NOT_SPECIFIED;
        }

        /**
         * Always empty, while a Java Sound mixer lists the source lines currently open on it.
         */
        public Line[] getSourceLines() {
            return new Line[0];
        }

        public Line[] getTargetLines() {
            return new Line[0];
        }

        public void synchronize(Line[] lines, boolean maintainSync) {
            throw new IllegalArgumentException("No synchronization");
        }

        public void unsynchronize(Line[] lines) {
        }

        public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
            return false;
        }
    }

    /**
     * A ring buffer that a clock thread empties at the format's byte rate while started.
     */
    static final class FileLine extends BaseLine implements SourceDataLine {
        private AudioFormat format;
        private byte[] buffer;
        private int head = 0;
        private int count = 0;
        private long played = 0;
        private volatile boolean running = false;
        private OutputStream out;
        private Thread clock;

        FileLine(AudioFormat format) {
            this.format = format;
        }

        public Line.Info getLineInfo() {
            return LINE_INFO;
        }

        public void open() throws LineUnavailableException {
            open(format);
        }

        public void open(AudioFormat format) throws LineUnavailableException {
            open(format, AudioSystem.NOT_SPECIFIED);
        }

        public synchronized void open(AudioFormat format, int bufferSize) throws LineUnavailableException {
            if (open) {
                return;
            }
            // An unsupported format gives LineUnavailableException here, where Java Sound's open
            // throws IllegalArgumentException for an invalid format; a buffer size that is not a
            // whole number of frames is also rounded down rather than rejected.
            if (format == null || format.getSampleSizeInBits() != 16 || format.getFrameRate() <= 0) {
                throw new LineUnavailableException("Unsupported format: " + format);
            }
            this.format = format;
            int frame = format.getFrameSize();
            int size = bufferSize > 0 ? bufferSize : (int) (format.getFrameRate() / 2) * frame;
            buffer = new byte[size - size % frame];
            String path = System.getProperty("stubs.audio.out");
            try {
                out = path == null ? null : new FileOutputStream(path, true);
            } catch (IOException e) {
                throw (LineUnavailableException) new LineUnavailableException(e.toString()).initCause(e);
            }
            open = true;
            clock = new Thread(this::play, "stand-in sound device");
            clock.setDaemon(true);
            clock.start();
        }

        private void play() {
            long bytesPerSecond = (long) (format.getFrameRate() * format.getFrameSize());
            long last = System.nanoTime();
            double owed = 0;
            while (open) {
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    return;
                }
                long now = System.nanoTime();
                synchronized (this) {
                    if (running) {
                        owed += (now - last) * bytesPerSecond / 1e9;
                        int n = (int) Math.min(owed, count);
                        n -= n % format.getFrameSize();
                        owed = count > n ? owed - n : 0;
                        consume(n);
                    }
                    notifyAll();
                }
                last = now;
            }
        }

        private void consume(int n) {
            try {
                for (int done = 0; done < n;) {
                    int part = Math.min(n - done, buffer.length - head);
                    if (out != null) {
                        out.write(buffer, head, part);
                    }
                    head = (head + part) % buffer.length;
                    done += part;
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
            count -= n;
            played += n;
        }

        public synchronized int write(byte[] b, int off, int len) {
            int done = 0;
            // Nothing checks that len is a whole number of frames, which Java Sound rejects with
            // IllegalArgumentException.
            while (done < len && open) {
                int room = buffer.length - count;
                if (room == 0) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        break;
                    }
                    continue;
                }
                int tail = (head + count) % buffer.length;
                int part = Math.min(Math.min(room, len - done), buffer.length - tail);
                System.arraycopy(b, off + done, buffer, tail, part);
                count += part;
                done += part;
            }
            return done;
        }

        public synchronized void drain() {
            // Returns at once on a stopped line, where Java Sound's drain blocks until the line
            // runs and its queue empties.
            while (count > 0 && running && open) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    return;
                }
            }
        }

        public synchronized void flush() {
            head = 0;
            count = 0;
            notifyAll();
        }

        public void start() {
            running = true;
        }

        public void stop() {
            running = false;
        }

        public boolean isRunning() {
            return running;
        }

        public synchronized boolean isActive() {
            return running && count > 0;
        }

        public AudioFormat getFormat() {
            return format;
        }

        public int getBufferSize() {
            return buffer == null ? 0 : buffer.length;
        }

        public synchronized int available() {
            return buffer == null ? 0 : buffer.length - count;
        }

        public int getFramePosition() {
            return (int) getLongFramePosition();
        }

        public synchronized long getLongFramePosition() {
            return played / format.getFrameSize();
        }

        public long getMicrosecondPosition() {
            return (long) (getLongFramePosition() * 1e6 / format.getFrameRate());
        }

        public float getLevel() {
            return AudioSystem.NOT_SPECIFIED;
        }

        public void close() {
            synchronized (this) {
                open = false;
                running = false;
                notifyAll();
            }
            try {
                if (out != null) {
                    out.close();
                }
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }
}
