package audio.stream;

/**
 * Residue type 1: each partition is coded as whole vectors in order.
 */
public final class AacFormat extends Mp3Format {

    /**
     * The channels argument is unused; values are added into vectors[vector].
     */
    protected final int decodePartition(CodebookDecoder book, float[][] vectors, int vector, int offset, Output bits, int size, int channels) {
        return book.decodeVector(vectors[vector], offset, bits, size);
    }
}
