/*
 * Turns Ogg Vorbis input into interleaved 16-bit PCM chunks. process copies each DataChunk into
 * the OggSync buffer, pulls whole pages, feeds them to OggStreamState and takes packets out. The
 * first packet of a stream and the next two go to the header parser; later ones are decoded
 * through block and blockContext and converted into outputBuffer. Output leaves in slices of at
 * most 51200 bytes through listeners.onChunk, and parsed comment headers go to PipelineListeners.
 * Decoder state is guarded by lock, and input end plus an end-of-stream page lets onRun stop the
 * stage once its queue is empty.
 */
package audio.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class Decoder extends BaseBuffer implements AudioSource {

    private static Logger log;
    private OggSync syncState = new OggSync();
    private OggStreamState streamState = new OggStreamState();
    private FrameHeader page = new FrameHeader();
    private OggPacket packet = new OggPacket();
    private Input vorbisInfo = new Input();
    private CommentHeader comment = new CommentHeader();
    private Reader blockContext = new Reader();
    private Bitstream block = new Bitstream(this.blockContext);
    /**
     * One start offset per channel into the arrays that pcmOut places in pcmBuffer[0]. Both are
     * allocated only when the header packets are complete.
     */
    private int[] pcmIndex;
    private float[][][] pcmBuffer;
    /**
     * Holds converted PCM not yet sent, starting at index 0. growBuffer enlarges it to the exact
     * size needed, and onFinish drops it until the next header set completes.
     */
    private byte[] outputBuffer = new byte[163840];
    /**
     * granuleMax is the highest accepted page position, and granuleCount is the run of consecutive
     * pages at or below it; together they filter stale pages in process.
     */
    private long granuleMax = 0L;
    private long granuleCount = 0L;
    private volatile int framesSent = 0;
    private volatile int skippedPages = 0;
    private boolean inputEnded = false;
    private boolean eosSeen = false;
    private boolean streamStarted = false;
    /**
     * Header packets still expected after the first one. A Vorbis stream carries three, and the
     * first is read where streamStarted is set.
     */
    private int headerPacketsLeft = 2;
    private List commentListeners = Collections.synchronizedList(new ArrayList());

    public Decoder(Context options, Producer producer) {
        super(options, producer);
        this.initDecoders();
    }

    public final int getBitrate() throws SourceException {
        synchronized (this.lock) {
            return this.vorbisInfo.bitrate;
        }
    }

    public final int getChannels() throws SourceException {
        synchronized (this.lock) {
            return this.vorbisInfo.channels;
        }
    }

    public final int getBitsPerSample() throws SourceException {
        return 16;
    }

    public final float getSampleRate() throws SourceException {
        synchronized (this.lock) {
            return this.vorbisInfo.sampleRate;
        }
    }

    public final boolean isSeekable() throws SourceException {
        return false;
    }

    public final boolean isReady() {
        synchronized (this.lock) {
            // True from the last header packet until resetDecoder or onFinish clears
            // streamStarted.
            return this.streamStarted && this.headerPacketsLeft <= 0;
        }
    }

    public final boolean supportsResume() throws SourceException {
        return true;
    }

    public final void onFinish() {
        synchronized (this.lock) {
            // Each release sits in its own try, so a NullPointerException from one does not skip
            // the others. Resetting the flags makes the next page start a new stream, and the
            // nulled arrays are rebuilt when its headers complete.
            this.streamStarted = false;
            this.headerPacketsLeft = 2;

            try {
                this.streamState.dispose();
            } catch (NullPointerException e) {
                ;
            }

            try {
                this.block.reset();
            } catch (NullPointerException e) {
                ;
            }

            try {
                this.vorbisInfo.clear();
            } catch (NullPointerException e) {
                ;
            }

            try {
                this.syncState.releaseBuffer();
            } catch (NullPointerException e) {
                ;
            }

            this.outputBuffer = null;
            this.pcmBuffer = null;
            this.pcmIndex = null;
        }
    }

    public final void onRun() throws Exception {
        // The stage stops only when input has ended, an end-of-stream page was seen and the queue
        // is empty. The flags are read under lock, but the queue check is not.
        super.onRun();
        boolean finished = false;
        synchronized (this.lock) {
            finished = this.inputEnded && this.eosSeen;
        }

        if(finished && this.queueSize() == 0) {
            this.stop();
        }

    }

    private void initDecoders() {
        this.syncState.releaseBuffer();
        this.syncState.clear();
    }

    public final void process(DataChunk chunk) throws Exception {
        synchronized (this.lock) {
            boolean sentOutput = false;
            // pcmBytes accumulates across all pages of this call, so one output slice can span
            // pages.
            int pcmBytes = 0;

            this.syncInput(chunk);
            // The timestamp is read before Shutdown.release, so every slice sent from this call
            // carries this input's timestamp.
            long timestamp = chunk.getTimestamp();
            Shutdown.release(chunk);
            while(this.syncState.nextPage(this.page) == 1) {
                // A begin-of-stream page after the headers marks a new chained stream. The decoder
                // is reset, and the branch below starts the new stream with that page's serial
                // number.
                if(this.streamStarted && this.headerPacketsLeft <= 0 && this.page.beginOfStream() != 0) {
                    this.resetDecoder();
                }

                if(!this.streamStarted) {
                    this.streamStarted = true;
                    this.streamState.reset(this.page.serialNo());
                    this.vorbisInfo.init();
                    this.comment.clear();
                    if(this.streamState.pageIn(this.page) < 0) {
                        throw new IllegalStateException("Problem interpreting first ogg page.");
                    }

                    // Only one packet is taken from the first page, and any failure here ends
                    // processing with IllegalStateException.
                    if(this.streamState.packetOut(this.packet) != 1) {
                        throw new IllegalStateException("No header packet.");
                    }

                    if(this.vorbisInfo.headerIn(this.comment, this.packet) < 0) {
                        throw new IllegalStateException("Ogg stream doesn\'t contain Vorbis data.");
                    }
                } else {
                    long granulePos = this.page.granulePos();
                    // after more than ten stale pages in a row, accept their position
                    if(this.headerPacketsLeft <= 0 && granulePos <= this.granuleMax && granulePos != 0L) {
                        // With granuleMax at 5000, pages at 4000 are dropped whole and their
                        // packets never reach streamState. The eleventh such page in a row moves
                        // granuleMax to 4000 and is still dropped.
                        ++this.granuleCount;
                        if(this.granuleCount > 10L) {
                            this.granuleMax = granulePos;
                            this.granuleCount = 0L;
                        }
                    } else {
                        this.granuleCount = 0L;
                        if(granulePos > this.granuleMax) {
                            this.granuleMax = granulePos;
                        }

                        this.streamState.pageIn(this.page);

                        while(true) {
                            int result;
                            // packetOut returns 0 when no complete packet remains, which ends this
                            // page; it returns 1 for a packet and -1 for a gap marker.
                            if((result = this.streamState.packetOut(this.packet)) == 0) {
                                break;
                            }

                            if(this.headerPacketsLeft > 0) {
                                if(result < 0) {
                                    throw new IllegalStateException("Corrupt Vorbis header!");
                                }

                                this.vorbisInfo.headerIn(this.comment, this.packet);
                                --this.headerPacketsLeft;
                                // Once the headers are complete, the block context is built from
                                // the parsed info and listeners get the comments. granuleMax is
                                // resynced if it is more than 50 away from this page, and the PCM
                                // arrays are sized by channel count.
                                if(this.headerPacketsLeft <= 0) {
                                    this.blockContext.init(this.vorbisInfo);
                                    this.block.info = this.blockContext;
                                    this.notifyComments(this.comment);
                                    if(Math.abs(this.page.granulePos() - this.granuleMax) > 50L) {
                                        this.granuleMax = this.page.granulePos();
                                    }

                                    this.pcmIndex = new int[this.vorbisInfo.channels];
                                    this.pcmBuffer = new float[1][][];
                                    if(this.outputBuffer == null) {
                                        this.outputBuffer = new byte[163840];
                                    }
                                }
                            } else {
                                // Only a return of 0 passes the block to blockIn. The pcmOut loop
                                // below then drains the samples the context has ready.
                                if(this.block.decodePacket(this.packet) == 0) {
                                    this.blockContext.blockIn(this.block);
                                }

                                int samples;
                                while((samples = this.blockContext.pcmOut(this.pcmBuffer, this.pcmIndex)) > 0) {
                                    float[][] channelData = this.pcmBuffer[0];
                                    // The bytes needed are channels * 2 * samples on top of what
                                    // is pending. For stereo with 1024 samples and 51000 bytes
                                    // pending, that is 55096.
                                    if(this.outputBuffer.length < this.vorbisInfo.channels * 2 * samples + pcmBytes) {
                                        this.growBuffer(this.vorbisInfo.channels * 2 * samples + pcmBytes);
                                    }

                                    // interleave the channels as 16-bit little-endian samples
                                    for(int channel = 0; channel < this.vorbisInfo.channels; ++channel) {
                                        int offset = this.pcmIndex[channel];
                                        // For stereo, channel 0 writes at pcmBytes + 0, 4, 8 and
                                        // channel 1 at pcmBytes + 2, 6, 10, since each step is 2 *
                                        // channels.
                                        int position = channel * 2 + pcmBytes;

                                        for(int sample = 0; sample < samples; ++sample) {
                                            int value;
                                            // A sample of 1.0 gives 32768.5, which truncates to
                                            // 32768 and is clamped to 32767. A sample of -1.0
                                            // gives -32767.5, which truncates toward zero to
                                            // -32767.
                                            if((value = (int)(channelData[channel][offset + sample] * 32768.0D + 0.5D)) > 32767) {
                                                value = 32767;
                                            }

                                            if(value < -32768) {
                                                value = -32768;
                                            }

                                            this.outputBuffer[position + 1] = (byte)(value >>> 8);
                                            this.outputBuffer[position] = (byte)value;
                                            position += 2 * this.vorbisInfo.channels;
                                        }
                                    }

                                    pcmBytes += this.vorbisInfo.channels * 2 * samples;
                                    // Reports the converted samples back to blockContext before
                                    // pcmOut is asked for more.
                                    this.blockContext.read(samples);
                                }

                                // Once more than 51200 bytes are pending, one slice is sent and
                                // the remainder kept. Smaller amounts wait for later pages or the
                                // flush at the end.
                                if(pcmBytes > 51200) {
                                    pcmBytes = this.sendPcm(pcmBytes, timestamp);
                                    sentOutput = true;
                                }
                            }
                        }
                    }
                }

                // An end-of-stream page flushes all pending PCM before the reset. eosSeen then
                // lets the stage stop once input has ended.
                if(this.page.endOfStream() != 0) {
                    this.eosSeen = true;

                    while(pcmBytes > 0) {
                        pcmBytes = this.sendPcm(pcmBytes, timestamp);
                    }

                    this.resetDecoder();
                    sentOutput = true;
                }
            }

            // Sends any leftovers. requestData runs only when no slice went out during the page
            // loop, even if leftovers were just flushed here; otherwise skippedPages is counted.
            while(true) {
                if(pcmBytes <= 0) {
                    if(!sentOutput) {
                        this.producer.requestData();
                    } else {
                        ++this.skippedPages;
                    }
                    break;
                }

                pcmBytes = this.sendPcm(pcmBytes, timestamp);
            }
        }

    }

    private void syncInput(DataChunk chunk) {
        // ensureCapacity returns where the new bytes go. If the sync buffer is still null, a fresh
        // OggSync is tried once, and a NullPointerException ends processing if that fails too.
        int offset = this.syncState.ensureCapacity(chunk.size());
        if(this.syncState.data == null) {
            this.syncState = new OggSync();
            this.syncState.ensureCapacity(chunk.size());
            if(this.syncState.data == null) {
                throw new NullPointerException("syncState won\'t initialize properly!");
            }
        }

        int read = chunk.read(this.syncState.data, 0, offset, chunk.size());
        this.syncState.advance(read);
    }

    private void resetDecoder() {
        // process calls this while holding lock, and Java monitors are reentrant, so this nested
        // lock does not block. New streamState, blockContext and block objects replace the old
        // ones, while the granule filter, the PCM arrays and outputBuffer are kept.
        synchronized (this.lock) {
            this.streamStarted = false;
            this.headerPacketsLeft = 2;

            try {
                this.streamState.dispose();
            } catch (NullPointerException e) {
                ;
            }

            this.streamState = new OggStreamState();
            this.blockContext = new Reader();

            try {
                this.block.reset();
            } catch (NullPointerException e) {
                ;
            }

            this.block = new Bitstream(this.blockContext);

            try {
                this.vorbisInfo.clear();
            } catch (NullPointerException e) {
                ;
            }

        }
    }

    private int sendPcm(int byteCount, long timestamp) {
        DataChunk chunk = null;
        int remaining = 0;
        // Sends at most 51200 bytes from the front of outputBuffer, shifts the rest down and
        // returns how many remain. With 60000 pending, 51200 are sent and 8800 move to index 0, so
        // callers loop until it returns 0.
        if(byteCount > 51200) {
            chunk = Shutdown.obtainAt(this.outputBuffer, 0, 51200, timestamp);
            remaining = byteCount - 51200;
            System.arraycopy(this.outputBuffer, 51200, this.outputBuffer, 0, remaining);
        } else {
            chunk = Shutdown.obtainAt(this.outputBuffer, 0, byteCount, timestamp);
        }

        Thread.yield();
        StringBuffer message = new StringBuffer("Sending ");
        message.append(chunk.size());
        message.append(" bytes to the player!");
        ++this.framesSent;
        this.listeners.onChunk(this, chunk);
        return remaining;
    }

    private void growBuffer(int size) {
        byte[] grown = new byte[size];
        System.arraycopy(this.outputBuffer, 0, grown, 0, this.outputBuffer.length);
        this.outputBuffer = grown;
    }

    /**
     * Marks the input ended and completes at once if nothing is queued.
     */
    public final void onFinished() {
        // Stops at once if nothing is queued, without waiting for an end-of-stream page; otherwise
        // onRun decides later.
        synchronized (this.lock) {
            this.inputEnded = true;
        }

        if(this.queueSize() == 0) {
            this.stop();
        }

    }

    /**
     * Keys are lowercased and all the text after the first '=' becomes the value. "key=" maps to
     * an empty string. Entries starting with '=' are skipped, and null comments give an empty map.
     */
    private static Map parseComments(CommentHeader comments) {
        Map result = Collections.synchronizedMap(new HashMap());
        if(comments == null) {
            return result;
        } else {
            for(int index = 0; index < comments.commentCount; ++index) {
                String[] parts;
                String entry;
                if((entry = comments.getComment(index)) != null && entry.indexOf("=") > 0) {
                    String key = (parts = entry.split("=", 2))[0].toLowerCase();
                    Object value = "";
                    if(parts.length > 1) {
                        value = parts[1];
                    }

                    result.put(key, value);
                }
            }

            return result;
        }
    }

    private void notifyComments(CommentHeader comments) {
        // Every listener receives the same map instance; a copy of the list is walked, so listeners
        // can come and go meanwhile.
        Map parsed = parseComments(comments);
        Iterator iterator = new ArrayList(this.commentListeners).iterator();

        while(iterator.hasNext()) {
            ((PipelineListener)iterator.next()).onUpdate(parsed);
        }

    }

    public final void addListener(PipelineListener listener) {
        this.commentListeners.add(listener);
    }

    public final void removeListener(PipelineListener listener) {
        this.commentListeners.remove(listener);
    }

    static {
        Class decoderClass;
        // Class.forName resolves the class once and caches it in selfClass before the logger is
        // created. A missing class becomes NoClassDefFoundError.
        if((decoderClass = Decoder.selfClass) == null) {
            try {
                decoderClass = Class.forName("audio.stream.Decoder");
            } catch (ClassNotFoundException e) {
                throw new NoClassDefFoundError(e.getMessage());
            }

            selfClass = decoderClass;
        }

        log = LogManager.getLogger(decoderClass);
    }

    public static Class selfClass;
}
