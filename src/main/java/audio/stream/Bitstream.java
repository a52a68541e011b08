/*
 * Holds the decoding state for one audio packet at a time. decodePacket reads the packet's leading
 * bits through bitBuffer to choose a mode and window flags, and copies the packet's position
 * fields. It then sizes or zeroes one pcm row per channel and passes control to the decoder that
 * the mode's mapping selects in VorbisCodec.types. The constructor allocates bitBuffer only when
 * info.buffered is nonzero, and reset releases it under the same condition.
 */
package audio.stream;

public final class Bitstream {
    public float[][] pcm = new float[0][];
    public Output bitBuffer = new Output();
    public int previousFlag;
    public int blockFlag;
    public int nextFlag;
    public int blockLength;
    public int modeNumber;
    public int endOfStream;
    public long granulePos;
    public long sequenceNo;
    public Reader info;
    public int left;
    public int right;
    public int sampleCount;
    public int decodedCount;

    public Bitstream(Reader info) {
        this.info = info;
        if (info.buffered != 0) {
            bitBuffer.allocate();
        }
    }

    public final int reset() {
        if (info != null) {
            if (info.buffered != 0) {
                bitBuffer.release();
            }
        }
        return 0;
    }

    public final int decodePacket(OggPacket op) {
        int type;
        Input vi = info.input;
        bitBuffer.setSource(op.data, op.packetOffset, op.length);
        // A set first bit rejects the packet with -1 before any field is changed.
        if (bitBuffer.readBits(1) != 0) {
            return -1;
        }
        // The mode number takes info.modeBits bits, and -1 from readBits ends decoding with -1.
        if ((type = bitBuffer.readBits(info.modeBits)) == -1) {
            return -1;
        }
        modeNumber = type;
        blockFlag = vi.modes[modeNumber].blockFlag;
        // Only a nonzero block flag carries the two extra window bits; otherwise both flags are
        // forced to zero.
        if (blockFlag != 0) {
            previousFlag = bitBuffer.readBits(1);
            nextFlag = bitBuffer.readBits(1);
            if (nextFlag == -1) {
                return -1;
            }
        } else {
            previousFlag = 0;
            nextFlag = 0;
        }
        granulePos = op.granulePos;
        // The sequence number is offset by three, so packet number 3 becomes 0 and packet 10
        // becomes 7.
        sequenceNo = op.packetNumber - 3;
        endOfStream = op.endOfStream;
        blockLength = vi.blockSizes[blockFlag];
        // The pcm array only grows. Rows long enough for blockLength are reused and cleared over
        // their first blockLength samples, and shorter rows are replaced.
        if (pcm.length < vi.channels) {
            pcm = new float[vi.channels][];
        }
        for (int i = 0; i < vi.channels; i++) {
            if (pcm[i] == null || pcm[i].length < blockLength) {
                pcm[i] = new float[blockLength];
            } else {
                for (int j = 0; j < blockLength; j++) {
                    pcm[i][j] = 0.0f;
                }
            }
        }
        // The chain runs from mode to mapping index to mapping type to decoder; the decoder's
        // return value is this method's result.
        int val = vi.mappingTypes[vi.modes[modeNumber].mapping];
        return VorbisCodec.types[val].decodePacket(this, info.modeSettings[modeNumber]);
    }
}
