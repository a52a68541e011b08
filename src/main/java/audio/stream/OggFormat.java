package audio.stream;

/**
 * Residue type 2: the channels are interleaved into one vector and coded as in type 1; nothing is
 * decoded when every channel is silent.
 */
public final class OggFormat extends Mp3Format {

    public final int decodeFrames(Bitstream bitstream, Object data, float[][] buffers, int[] flags, int channels) {
        for (int i = 0; i < channels; i++) {
            // If any channel is flagged, all channels are decoded together.
            if (flags[i] != 0) {
                // One vector of half a block times channels; decodeInterleaved spreads its values
                // across the channel buffers.
                return decode(bitstream, (VorbisBlockState) data, buffers, 1, bitstream.blockLength / 2 * channels, channels);
            }
        }
        return 0;
    }

    protected final int decodePartition(CodebookDecoder book, float[][] vectors, int vector, int offset, Output bits, int size, int channels) {
        return book.decodeInterleaved(vectors, offset, channels, bits, size);
    }
}
