package audio.stream;

import java.util.LinkedList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

/**
 * The audio output: writes the decoder's 16-bit little-endian PCM to a SourceDataLine opened from
 * the decoder's format, as much as the line takes on each run, and asks upstream for more once a
 * chunk is written. Pausing stops the line and leaves the decoder alive; the player ends after its
 * decoder has ended and all it holds is played.
 */
public class Player extends BaseBuffer {
    private Decoder decoder;
    private SourceDataLine line = null;
    private int frameSize = 0;
    private byte[] pending = new byte[51200];
    private int pendingOffset = 0;
    private int pendingLength = 0;
    private long written = 0;
    private float volume = 1.0f;
    private boolean decoderEnded = false;
    private volatile boolean playing = false;

    public Player(Context options, Decoder decoder) {
        super(options, decoder);
        this.decoder = decoder;
    }

    public void onStart() throws Exception {
        super.onStart();
        if (line != null) {
            line.start();
        }
    }

    public void onStop() {
        playing = false;
        if (line != null) {
            line.stop();
        }
    }

    public void onRun() throws Exception {
        if (pendingLength == 0 && queueSize() > 0) {
            DataChunk chunk = dequeue();
            // The buffer grows to the largest chunk and never shrinks.
            if (pending.length < chunk.size()) {
                pending = new byte[chunk.size()];
            }
            pendingLength = chunk.read(pending, 0, 0, chunk.size());
            pendingOffset = 0;
            Shutdown.release(chunk);
            // Volume is applied once per chunk when it is taken, so a change takes effect from the
            // next chunk.
            applyVolume();
        }
        if (pendingLength > 0) {
            if (line == null) {
                openLine();
            }
            int n = Math.min(line.available(), pendingLength - pendingOffset);
            // Only whole frames are written; for example a 4-byte stereo frame turns 1023 bytes
            // into 1020.
            n -= n % frameSize;
            if (n > 0) {
                pendingOffset += line.write(pending, pendingOffset, n);
                written += n;
                playing = true;
            }
            if (pendingOffset >= pendingLength) {
                pendingLength = 0;
                // More data is asked for only once the current chunk is fully written.
                requestData();
            } else {
                delay = 10;
            }
        } else if (decoderEnded && (line == null || line.getLongFramePosition() * frameSize >= written)) {
            stop();
        } else {
            delay = 20;
        }
    }

    private void openLine() throws Exception {
        // Signed 16-bit, little-endian (bigEndian is false).
        AudioFormat format = new AudioFormat(decoder.getSampleRate(), 16, decoder.getChannels(), true, false);
        frameSize = format.getFrameSize();
        line = AudioSystem.getSourceDataLine(format);
        line.open(format);
        line.start();
        // the stream's format is known from here on
        listeners.onStart(this);
    }

    private void applyVolume() {
        // At 1.0 or above, samples pass through unchanged; there is no gain.
        if (volume >= 1.0f) {
            return;
        }
        for (int i = 0; i + 1 < pendingLength; i += 2) {
            // Joins a little-endian byte pair into a signed sample. For example 1000 at volume 0.5
            // becomes 500.
            int sample = (short) ((pending[i] & 255) | (pending[i + 1] << 8));
            sample = Math.round(sample * volume);
            pending[i] = (byte) sample;
            pending[i + 1] = (byte) (sample >> 8);
        }
    }

    /**
     * Called when the decoder has ended.
     */
    public void onFinished() {
        decoderEnded = true;
    }

    public void onFinish() throws Exception {
        playing = false;
        super.onFinish();
        if (line != null) {
            line.stop();
            line.flush();
            line.close();
        }
    }

    public final boolean isPlaying() {
        return playing;
    }

    public final long getPlayedMicros() {
        // 0 before the line is opened.
        return line == null ? 0 : line.getMicrosecondPosition();
    }

    /**
     * What has been played, in ms.
     */
    public final int getPosition() throws SourceException {
        if (line == null) {
            throw new SourceException();
        }
        return (int) (line.getMicrosecondPosition() / 1000);
    }

    /**
     * How long, in ms, until audio the decoder gives now is heard: what the queue, the chunk being
     * written and the line still hold.
     */
    public final long getStartDelay() {
        try {
            // Two bytes per sample per channel; for example 44100 Hz stereo gives 176400 bytes/s.
            long bytesPerSecond = (long) decoder.getSampleRate() * 2 * decoder.getChannels();
            if (bytesPerSecond <= 0) {
                return 0;
            }
            long held = pendingLength - pendingOffset;
            if (line != null) {
                // Bytes written to the line but not yet played.
                held += written - line.getLongFramePosition() * frameSize;
            }
            LinkedList queue = getQueue(this);
            // The queue is locked while its chunks are summed.
            synchronized (queue) {
                for (int i = 0; i < queue.size(); i++) {
                    held += ((DataChunk) queue.get(i)).size();
                }
            }
            // For example 88200 bytes held at 176400 bytes/s gives 500 ms.
            return held * 1000 / bytesPerSecond;
        } catch (Exception e) {
            return 0;
        }
    }

    public final void setVolume(float volume) {
        this.volume = volume;
    }

    public final float getVolume() {
        return volume;
    }

    /**
     * The format of the stream, once the decoder knows it.
     */
    public final String getStreamInfo() {
        try {
            if (decoder.getSampleRate() <= 0) {
                return "";
            }
            return "Ogg Vorbis " + (int) decoder.getSampleRate() + " Hz, " + decoder.getChannels() + " ch, "
                    + decoder.getBitrate() / 1000 + " kbit/s";
        } catch (SourceException e) {
            return "";
        }
    }
}
