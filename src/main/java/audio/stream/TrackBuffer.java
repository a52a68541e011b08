/*
 * Sits between a producer and its listeners as a flow-controlled buffer. onData() counts incoming
 * bytes, ends the buffering phase once targetSize is reached, and caps the backlog below 1 MiB by
 * dropping the oldest chunks. Each onRun() pass sends chunks to the listeners only when the
 * consumer has called requestData() at least as many times as chunks were sent. It can fall back
 * into buffering when it runs dry, and halt() resets the phase flags for a later restart.
 */
package audio.stream;

/**
 * Holds downloaded chunks and holds back output until targetSize bytes are buffered, then releases
 * up to three chunks per run.
 */
public class TrackBuffer extends BaseBuffer implements BufferListener {

    private long lastPosition = 0;
    private long maxPosition = 0;
    private int[] bitrateHistory = new int[20];
    private int targetSize = 50 * 1024;
    private int bufferedBytes = 0;
    private int bytesOut = 0;
    /**
     * Delay between passes while buffering or once more than 30720 bytes have gone out; otherwise
     * a pass waits 350 ms.
     */
    private long idleDelay = 47;
    /**
     * Number of chunks allowed in the current pass. It carries over between passes when the buffer
     * empties before the count reaches zero.
     */
    private int drainDepth = 0;
    /**
     * requestData() counts readyMarks up and each chunk sent counts writeMarks up; sending stops
     * while readyMarks is behind.
     */
    private volatile int readyMarks = 0;
    private volatile int writeMarks = 0;
    /**
     * Time of the last requestData() or stall reset, used for the 5500 ms stall check.
     */
    private long lastCheckTime = 0;
    private boolean started = false;
    private boolean buffering = true;
    private long bufferStart = 0;
    private boolean ended = false;
    /**
     * True until the first pass gets through the gate in onRun(); until then targetSize still
     * carries the extra 30720 bytes.
     */
    private boolean firstPass = true;
    private long lastLogTime = System.currentTimeMillis();
    private static Logger logger = LogManager.getLogger(TrackBuffer.class);

    public TrackBuffer(Context handle, Producer contributor) {
        super(handle, contributor);
        // The first fill needs 30720 extra bytes; onRun() takes them off again once buffering
        // ends.
        this.targetSize += 30720;
        for (int i = 0; i < this.bitrateHistory.length; i++) {
            this.bitrateHistory[i] = 0;
        }
    }

    public final boolean isBuffering() {
        return this.buffering;
    }

    /**
     * Resetting started makes the next onStart() start the producer again, and buffering makes
     * output wait for a refill. firstPass is not reset, so the extra is not added again.
     */
    public final void halt() {
        this.started = false;
        this.buffering = true;
        this.ended = false;
        super.halt();
    }

    /**
     * Passes a chunk straight to the listeners without counting it in bufferedBytes or writeMarks,
     * then runs BaseBuffer's onRun().
     */
    public final void notifyChunk(DataChunk chunk) throws Exception {
        this.maxPosition = chunk.getTimestamp();
        this.listeners.onChunk(this, chunk);
        super.onRun();
    }

    public final void onStart() throws Exception {
        super.onStart();
        // The producer is started only on the first onStart() after construction or halt().
        if (!this.started) {
            this.started = true;
            this.producer.start();
            this.bufferStart = System.currentTimeMillis();
        }
    }

    public final void onStop() throws Exception {
    }

    public final float getFillRatio() {
        // Example at the default size: 40960 bytes buffered during the first fill gives 40960 /
        // 81920 = 0.5.
        return ((float) this.bufferedBytes) / ((float) this.targetSize);
    }

    /**
     * 0 is read as 44000 bit/s and values under 1000 as kbit/s. Example: 16000 bytes at 128 gives
     * 128000 bit/s, which is 16000 bytes/s, so the result is 1000 ms.
     */
    public final int getBufferedMillis(int bitrate) {
        if (bitrate == 0) {
            bitrate = 44000;
        }
        if (bitrate < 1000) {
            bitrate *= 1000;
        }
        return (1000 * this.bufferedBytes) / (bitrate / 8);
    }

    /**
     * During the first pass the 30720 extra is added again, so once onRun() subtracts it the
     * requested size remains. Example: setTargetSize(51200) gives 81920, which later becomes
     * 51200.
     */
    public final void setTargetSize(int size) {
        this.targetSize = size;
        if (this.firstPass) {
            this.targetSize += 30720;
        }
    }

    /**
     * The consumer calls this to ask for more; it also pushes back the 5500 ms stall reset.
     */
    public final void requestData() {
        this.readyMarks++;
        this.lastCheckTime = System.currentTimeMillis();
    }

    public final void onRun() throws Exception {
        if (!isFinished()) {
            // If no request came for 5.5 s, the marks are set equal so the gate below opens again
            // instead of stalling.
            if (System.currentTimeMillis() - this.lastCheckTime > 5500) {
                this.readyMarks = this.writeMarks;
                this.lastCheckTime = System.currentTimeMillis();
            }
            // Holds output while the consumer is behind, or while filling and the stream has not
            // ended. After onFinished(), what is left drains even when it is below the target.
            if (this.readyMarks < this.writeMarks || (this.buffering && !this.ended)) {
                if (this.bytesOut > 30720 || this.buffering) {
                    this.delay = this.idleDelay;
                } else {
                    this.delay = 350;
                }
                return;
            }
            if (this.firstPass) {
                this.targetSize -= 30720;
                this.firstPass = false;
            }
            if (this.bufferedBytes > 0) {
                // In steady flow the depth goes 0, then 1, one chunk is sent, then back to 0, so
                // usually one chunk goes out per pass. Depth left over from an empty buffer raises
                // this, up to the cap below.
                this.drainDepth++;
                // At most three chunks are drained per run.
                if (this.drainDepth > 3) {
                    this.drainDepth = 3;
                }
                while (this.drainDepth > 0 && this.bufferedBytes > 0) {
                    DataChunk chunk = dequeue();
                    this.bufferedBytes -= chunk.size();
                    if (System.currentTimeMillis() - this.lastLogTime > 4000) {
                        new StringBuffer("Buffer contains ").append(this.bufferedBytes).append(" / ").append(this.targetSize).append(" bytes (").append((this.bufferedBytes * 100) / this.targetSize).append("%).");
                        this.lastLogTime = System.currentTimeMillis();
                    }
                    this.bytesOut += chunk.size();
                    this.listeners.onChunk(this, chunk);
                    this.writeMarks++;
                    this.drainDepth--;
                }
            } else {
                // Stops only once the producer has finished and every counted byte has been sent.
                if (this.ended) {
                    stop();
                } else {
                    // Running dry with no depth left starts a new buffering phase; the gate then
                    // holds output until onData() refills to targetSize.
                    if (this.drainDepth == 0) {
                        this.bufferStart = System.currentTimeMillis();
                        this.buffering = true;
                        this.drainDepth = 1;
                    }
                    // After 5 s of waiting on an empty buffer, each run allows one more chunk
                    // per drain.
                    if (System.currentTimeMillis() - this.bufferStart > 5000) {
                        // bufferStart is reset only above and in onStart(), so this measures from
                        // the start of the latest buffering phase or start.
                        this.drainDepth++;
                    }
                }
            }
            if (this.bytesOut > 30720 || this.buffering) {
                this.delay = this.idleDelay;
            } else {
                this.delay = 350;
            }
        }
    }

    public final void onData(DataChunk chunk) {
        this.bufferedBytes += chunk.size();
        // Buffering ends on the chunk that brings the total to targetSize or beyond.
        if (this.buffering && this.bufferedBytes >= this.targetSize) {
            new StringBuffer("Buffering turned off, as ").append(this.bufferedBytes).append(" bytes of ").append(this.targetSize).append(" have been buffered.");
            this.buffering = false;
            new StringBuffer("It took ").append(System.currentTimeMillis() - this.bufferStart).append(" ms to fill the buffer.");
        }
        // Once 1 MiB is buffered, drop the oldest chunks until there is room for the target size again.
        if (this.bufferedBytes >= 1048576) {
            // Example at target 51200: trimming goes on until fewer than 997376 bytes remain.
            while (this.bufferedBytes >= 1048576 - this.targetSize) {
                DataChunk oldest = dequeue();
                this.bufferedBytes -= oldest.size();
                // Dropped chunks are handed to Shutdown.release and never reach the listeners.
                Shutdown.release(oldest);
            }
        }
        this.lastPosition = chunk.getTimestamp();
        if (this.maxPosition < this.lastPosition) {
            this.maxPosition = this.lastPosition;
        }
    }

    public final void onError(Producer contributor, Throwable th) {
    }

    /**
     * Marks the producer as done; onRun() then drains what is left and stops when the buffer is
     * empty.
     */
    public final void onFinished() {
        this.ended = true;
    }
}
