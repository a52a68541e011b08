package audio.stream;

/**
 * Decode state of one stream: the codebooks and per-mode mapping state, and the synthesis that
 * windows each decoded block, overlaps it with the one before and keeps the finished samples
 * until they are read.
 */
public final class Reader {
    public Input input;
    public int buffered = 0;
    public int modeBits;
    public SessionState[] modeSettings;
    public CodebookDecoder[] codebooks;
    /** The inverse MDCT of each block size. */
    public Mdct[] transforms;
    /** The rising window slope of each block size, half the block long. */
    private float[][] slopes;
    /** The right half of the previous block, per channel. */
    private float[][] overlap;
    private int previousSize = 0;
    private float[][] pcm;
    private int pcmStart = 0;
    private int pcmEnd = 0;
    /** The granule position of the last sample returned, -1 until a page has given one. */
    private long granule = -1;
    private long produced = 0;

    /**
     * Builds the codebook decoders, then one mapping state per mode, then the transform and window
     * slope of both block sizes. A codebook that fails to set up throws, and decoding stops there.
     */
    public final void init(Input vi) {
        input = vi;
        codebooks = new CodebookDecoder[vi.codebookCount];
        for (int i = 0; i < codebooks.length; i++) {
            codebooks[i] = new CodebookDecoder();
            if (codebooks[i].init(vi.codebooks[i]) < 0) {
                throw new IllegalStateException("Bad Vorbis codebook.");
            }
        }
        // Bits of the mode number in each audio packet. For example, 4 modes give ilog(3) = 2
        // bits, and a single mode gives 0 bits.
        modeBits = ilog(vi.modes.length - 1);
        modeSettings = new SessionState[vi.modes.length];
        for (int i = 0; i < modeSettings.length; i++) {
            Session mode = vi.modes[i];
            modeSettings[i] = (SessionState) VorbisCodec.types[vi.mappingTypes[mode.mapping]]
                    .decodeBlock(this, mode, vi.mappingSetups[mode.mapping]);
        }
        transforms = new Mdct[2];
        slopes = new float[2][];
        for (int i = 0; i < 2; i++) {
            transforms[i] = new Mdct();
            transforms[i].initTables(vi.blockSizes[i]);
            int n = vi.blockSizes[i] / 2;
            slopes[i] = new float[n];
            for (int k = 0; k < n; k++) {
                // This is the Vorbis power-sine window, sin(pi/2 * sin^2(x)). It is sampled at
                // half steps and rises from near 0 to near 1 over n values.
                double s = Math.sin((k + 0.5) / n * Math.PI / 2);
                slopes[i][k] = (float) Math.sin(Math.PI / 2 * s * s);
            }
        }
        // Sized for the long block, whose right half is the largest that can be kept.
        overlap = new float[vi.channels][vi.blockSizes[1] / 2];
        // Starts one long block long, and blockIn grows it when a block's output would not fit.
        pcm = new float[vi.channels][vi.blockSizes[1]];
    }

    /**
     * Windows the block and adds its left half to the right half of the previous one; the
     * samples from the previous block's centre to this one's become ready.
     */
    public final void blockIn(Bitstream vb) {
        int n = vb.blockLength;
        int[] sizes = input.blockSizes;
        // The long slope is used only when both this block and its neighbour are long, otherwise
        // the short one.
        float[] left = slopes[vb.blockFlag & vb.previousFlag];
        float[] right = slopes[vb.blockFlag & vb.nextFlag];
        // Centres each slope on the block's quarter points. For example, n = 2048 with a 128-long
        // slope gives leftStart = 512 - 64 = 448.
        int leftStart = n / 4 - left.length / 2;
        int rightStart = n * 3 / 4 - right.length / 2;
        // The first block yields nothing and only fills overlap. After that, previous 256 and this
        // 2048 give 64 + 512 = 576 samples.
        int samples = previousSize == 0 ? 0 : previousSize / 4 + n / 4;
        // Unread samples are moved to the front of the new arrays, with one long block of headroom
        // beyond what is needed.
        if (pcmEnd + samples > pcm[0].length) {
            for (int ch = 0; ch < pcm.length; ch++) {
                float[] grown = new float[Math.max(pcm[ch].length, pcmEnd - pcmStart + samples) + sizes[1]];
                System.arraycopy(pcm[ch], pcmStart, grown, 0, pcmEnd - pcmStart);
                pcm[ch] = grown;
            }
            pcmEnd -= pcmStart;
            pcmStart = 0;
        }
        for (int ch = 0; ch < pcm.length; ch++) {
            float[] v = vb.pcm[ch];
            for (int i = 0; i < n; i++) {
                // Outside the two slopes the window is 0, and between them it is 1, so those
                // values are left as they are.
                if (i < leftStart || i >= rightStart + right.length) {
                    v[i] = 0;
                } else if (i < leftStart + left.length) {
                    v[i] *= left[i - leftStart];
                } else if (i >= rightStart) {
                    // The right slope is read backwards so that it falls.
                    v[i] *= right[right.length - 1 - (i - rightStart)];
                }
            }
            for (int k = 0; k < samples; k++) {
                // Output k = 0 is the previous block's centre. Its three-quarter point,
                // previousSize / 4 later, lines up with this block's quarter point n / 4.
                int c = k - previousSize / 4 + n / 4;
                pcm[ch][pcmEnd + k] = (k < previousSize / 2 ? overlap[ch][k] : 0) + (c >= 0 ? v[c] : 0);
            }
            // Keeps the already windowed right half for the next call.
            System.arraycopy(v, n / 2, overlap[ch], 0, n / 2);
        }
        previousSize = n;
        produced += samples;
        // The page's granule position counts the samples up to the end of its last packet: a
        // last page that ends short cuts the end, a first page that starts late cuts the start.
        boolean last = vb.endOfStream != 0;
        long position = vb.granulePos;
        if (granule == -1) {
            if (position != -1) {
                granule = position;
                // On the first page with a position, the samples produced beyond it are dropped.
                // They come off the end of a last page, otherwise off the start.
                if (produced > position) {
                    int extra = (int) Math.min(produced - position, samples);
                    if (last) {
                        samples -= extra;
                    } else {
                        pcmStart += extra;
                    }
                }
            }
        } else {
            // Positions are counted onward and resynced to each page's granule. A last page that
            // ends short trims the tail.
            granule += samples;
            if (position != -1 && granule != position) {
                if (granule > position && last) {
                    samples -= (int) Math.min(granule - position, samples);
                }
                granule = position;
            }
        }
        // Samples become readable only here, after any trim.
        pcmEnd += samples;
    }

    /**
     * Hands out the samples ready: pcm[0] gets the channel arrays, index[ch] where each starts.
     */
    public final int pcmOut(float[][][] out, int[] index) {
        if (pcmEnd <= pcmStart) {
            return 0;
        }
        // Hands out the internal arrays themselves. A later blockIn may replace them, and read
        // moves the start.
        out[0] = pcm;
        for (int ch = 0; ch < pcm.length; ch++) {
            index[ch] = pcmStart;
        }
        return pcmEnd - pcmStart;
    }

    /**
     * Marks n of the ready samples as read.
     */
    public final void read(int n) {
        pcmStart += n;
        // Once all are read, both indices go back to 0, so later blocks reuse the front instead of
        // growing the arrays.
        if (pcmStart >= pcmEnd) {
            pcmStart = 0;
            pcmEnd = 0;
        }
    }

    /** The number of bits needed for v. */
    static int ilog(int v) {
        int bits = 0;
        while (v > 0) {
            bits++;
            v >>>= 1;
        }
        return bits;
    }
}
