package audio.stream;

/**
 * Residue type 0: each partition of a channel is coded as vectors whose values interleave with a
 * step of the partition size over the dimension. Residue types 1 and 2 share its setup and its
 * partition loop.
 */
public class Mp3Format extends ContainerFormat {

    public final Object parseHeader(Input input, Output bits) {
        VorbisInfo info = new VorbisInfo();
        info.begin = bits.readBits(24);
        info.end = bits.readBits(24);
        // Plus one, so the partition size is never zero when decode divides by it.
        info.partitionSize = bits.readBits(24) + 1;
        info.classifications = bits.readBits(6) + 1;
        info.classbook = bits.readBits(8);
        if (info.classbook < 0 || info.classbook >= input.codebookCount) {
            return null;
        }
        int[] cascade = new int[info.classifications];
        for (int i = 0; i < info.classifications; i++) {
            // A bitmap of the passes that have a book: 3 low bits, then 5 high bits if the flag
            // bit is set.
            cascade[i] = bits.readBits(3);
            if (bits.readBits(1) == 1) {
                cascade[i] |= bits.readBits(5) << 3;
            }
        }
        info.books = new int[info.classifications][8];
        for (int i = 0; i < info.classifications; i++) {
            for (int pass = 0; pass < 8; pass++) {
                // -1 means this class has no book in this pass.
                info.books[i][pass] = -1;
                if ((cascade[i] & (1 << pass)) != 0) {
                    info.books[i][pass] = bits.readBits(8);
                    if (info.books[i][pass] < 0 || info.books[i][pass] >= input.codebookCount) {
                        return null;
                    }
                }
            }
        }
        return info;
    }

    /**
     * Decode state: the codebooks, the classification book, the books of each class and pass, the
     * classes each classification word stands for and the number of passes.
     */
    public final Object parseBody(Reader reader, Session session, Object setup) {
        VorbisInfo info = (VorbisInfo) setup;
        VorbisBlockState look = new VorbisBlockState();
        look.info = info;
        look.books = reader.codebooks;
        look.classBook = reader.codebooks[info.classbook];
        look.partBooks = info.books;
        for (int i = 0; i < info.classifications; i++) {
            for (int pass = 0; pass < 8; pass++) {
                if (info.books[i][pass] >= 0) {
                    // Passes are counted up to the last pass in which any class has a book.
                    look.passes = Math.max(look.passes, pass + 1);
                }
            }
        }
        int dimensions = look.classBook.dimensions;
        look.classWords = look.classBook.entries;
        look.classMap = new int[look.classWords][dimensions];
        // Each classification word is read as base-classifications digits, most significant first.
        // For example with 3 classifications and 2 dimensions, word 5 maps to [1, 2].
        for (int word = 0; word < look.classWords; word++) {
            int rest = word;
            for (int i = dimensions - 1; i >= 0; i--) {
                look.classMap[word][i] = rest % info.classifications;
                rest /= info.classifications;
            }
        }
        return look;
    }

    /**
     * Decodes the channels whose flag is set; the others stay silent.
     */
    public int decodeFrames(Bitstream bitstream, Object data, float[][] buffers, int[] flags, int channels) {
        // The flagged buffers are packed together, so their indexes no longer match channel
        // numbers.
        float[][] used = new float[channels][];
        int count = 0;
        for (int i = 0; i < channels; i++) {
            if (flags[i] != 0) {
                used[count++] = buffers[i];
            }
        }
        return decode(bitstream, (VorbisBlockState) data, used, count, bitstream.blockLength / 2, channels);
    }

    /**
     * The partition loop of the specification over count vectors of the given size: in pass 0 a
     * classification word per vector gives the classes of the next partitions, and each pass
     * adds the partitions whose class has a book in it. The end of the packet ends decoding.
     */
    protected final int decode(Bitstream bitstream, VorbisBlockState look, float[][] vectors, int count, int size, int channels) {
        VorbisInfo info = look.info;
        Output bits = bitstream.bitBuffer;
        // Begin and end are clipped to the vector size, and a partial last partition is dropped.
        // For example end 600, size 512 and partition size 32 give 16 partitions.
        int begin = Math.min(info.begin, size);
        int partitions = (Math.min(info.end, size) - begin) / info.partitionSize;
        int dimensions = look.classBook.dimensions;
        if (partitions <= 0 || count == 0) {
            return 0;
        }
        // The extra dimensions leave room for the last classification word, which may cover
        // partitions past the end.
        int[][] classes = new int[count][partitions + dimensions];
        for (int pass = 0; pass < look.passes; pass++) {
            for (int partition = 0; partition < partitions;) {
                // Only pass 0 reads classification words; later passes reuse the classes stored
                // here.
                if (pass == 0) {
                    for (int j = 0; j < count; j++) {
                        int word = look.classBook.readEntry(bits);
                        if (word < 0 || word >= look.classWords) {
                            // A bad word or a failed read stops decoding and keeps what was
                            // already added.
                            return 0;
                        }
                        System.arraycopy(look.classMap[word], 0, classes[j], partition, dimensions);
                    }
                }
                // The partition index advances here, since the outer loop has no increment.
                for (int k = 0; k < dimensions && partition < partitions; k++, partition++) {
                    for (int j = 0; j < count; j++) {
                        int book = look.partBooks[classes[j][partition]][pass];
                        if (book >= 0 && decodePartition(look.books[book], vectors, j,
                                begin + partition * info.partitionSize, bits, info.partitionSize, channels) < 0) {
                            return 0;
                        }
                    }
                }
            }
        }
        return 0;
    }

    protected int decodePartition(CodebookDecoder book, float[][] vectors, int vector, int offset, Output bits, int size, int channels) {
        return book.decodeAdd(vectors[vector], offset, bits, size);
    }
}
