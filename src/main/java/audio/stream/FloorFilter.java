package audio.stream;

/**
 * Floor type 1: a piecewise linear curve through coded points, in dB steps. Its setup is a
 * DecodeTables (size partitions, counts the class of each partition, offsets the dimension,
 * lengths the subclass bits, bases the master book and subTables the books of each class, depth
 * the multiplier, map the X list); its decode state a VorbisLookup.
 */
public final class FloorFilter extends Filter {

    private static final int[] RANGES = {256, 128, 86, 64};
    private static final float[] INVERSE_DB = new float[256];

    static {
        // The table of the specification: 1.0649863e-07 at 0, rising by the same ratio to 1.0 at 255.
        for (int i = 0; i < 256; i++) {
            INVERSE_DB[i] = (float) Math.exp((i - 255) * 0.06296130868913505);
        }
    }

    public final Object readSetup(Input input, Output bits) {
        DecodeTables setup = new DecodeTables();
        setup.size = bits.readBits(5);
        int classes = 0;
        for (int i = 0; i < setup.size; i++) {
            setup.counts[i] = bits.readBits(4);
            classes = Math.max(classes, setup.counts[i] + 1);
        }
        for (int c = 0; c < classes; c++) {
            setup.offsets[c] = bits.readBits(3) + 1;
            setup.lengths[c] = bits.readBits(2);
            if (setup.lengths[c] < 0) {
                return null;
            }
            if (setup.lengths[c] != 0) {
                setup.bases[c] = bits.readBits(8);
                if (setup.bases[c] < 0 || setup.bases[c] >= input.codebookCount) {
                    return null;
                }
            }
            for (int k = 0; k < 1 << setup.lengths[c]; k++) {
                setup.subTables[c][k] = bits.readBits(8) - 1;
                if (setup.subTables[c][k] < -1 || setup.subTables[c][k] >= input.codebookCount) {
                    return null;
                }
            }
        }
        setup.depth = bits.readBits(2) + 1;
        int rangeBits = bits.readBits(4);
        if (rangeBits < 0) {
            return null;
        }
        setup.map[0] = 0;
        setup.map[1] = 1 << rangeBits;
        int count = 2;
        for (int i = 0; i < setup.size; i++) {
            for (int k = 0; k < setup.offsets[setup.counts[i]]; k++) {
                if (count >= setup.map.length) {
                    return null;
                }
                setup.map[count++] = bits.readBits(rangeBits);
            }
        }
        return setup;
    }

    /**
     * Sorts the points by X (entryLengths: the point at each sorted place) and finds each point's
     * low (indexes) and high (offsets) neighbours among the points before it.
     */
    public final Object unpack(Reader reader, Session session, Object setupObject) {
        DecodeTables setup = (DecodeTables) setupObject;
        VorbisLookup look = new VorbisLookup();
        look.decoder = setup;
        look.count = 2;
        for (int i = 0; i < setup.size; i++) {
            look.count += setup.offsets[setup.counts[i]];
        }
        look.usedCount = setup.map[1];
        look.maximum = RANGES[setup.depth - 1];
        for (int i = 0; i < look.count; i++) {
            int place = i;
            while (place > 0 && setup.map[look.entryLengths[place - 1]] > setup.map[i]) {
                look.entryLengths[place] = look.entryLengths[place - 1];
                place--;
            }
            look.entryLengths[place] = i;
        }
        for (int i = 2; i < look.count; i++) {
            int low = 0;
            int high = 1;
            for (int j = 0; j < i; j++) {
                int x = setup.map[j];
                if (x > setup.map[low] && x < setup.map[i]) {
                    low = j;
                }
                if (x < setup.map[high] && x > setup.map[i]) {
                    high = j;
                }
            }
            look.indexes[i - 2] = low;
            look.offsets[i - 2] = high;
        }
        return look;
    }

    /**
     * Reads the points of one channel and works out their final Y values; a point that takes part
     * in the curve has bit 15 set. Returns null when the floor is unused in this packet.
     */
    public final Object decodeCurve(Bitstream bitstream, Object lookObject, Object previous) {
        VorbisLookup look = (VorbisLookup) lookObject;
        DecodeTables setup = look.decoder;
        Output bits = bitstream.bitBuffer;
        CodebookDecoder[] books = bitstream.info.codebooks;
        if (bits.readBits(1) != 1) {
            return null;
        }
        int range = look.maximum;
        int[] y = new int[look.count];
        int width = Reader.ilog(range - 1);
        y[0] = bits.readBits(width);
        y[1] = bits.readBits(width);
        if (y[1] < 0) {
            return null;
        }
        int offset = 2;
        for (int i = 0; i < setup.size; i++) {
            int c = setup.counts[i];
            int subBits = setup.lengths[c];
            int classValue = 0;
            if (subBits > 0) {
                classValue = books[setup.bases[c]].readEntry(bits);
                if (classValue < 0) {
                    return null;
                }
            }
            for (int j = 0; j < setup.offsets[c]; j++) {
                int book = setup.subTables[c][classValue & ((1 << subBits) - 1)];
                classValue >>>= subBits;
                if (book >= 0) {
                    if ((y[offset + j] = books[book].readEntry(bits)) < 0) {
                        return null;
                    }
                }
            }
            offset += setup.offsets[c];
        }
        y[0] |= 0x8000;
        y[1] |= 0x8000;
        for (int i = 2; i < look.count; i++) {
            int low = look.indexes[i - 2];
            int high = look.offsets[i - 2];
            int predicted = renderPoint(setup.map[low], y[low] & 0x7fff, setup.map[high], y[high] & 0x7fff, setup.map[i]);
            int value = y[i];
            int highRoom = range - predicted;
            int lowRoom = predicted;
            int room = Math.min(highRoom, lowRoom) * 2;
            if (value == 0) {
                y[i] = predicted;
                continue;
            }
            y[low] |= 0x8000;
            y[high] |= 0x8000;
            if (value >= room) {
                y[i] = highRoom > lowRoom ? value - lowRoom + predicted : predicted - value + highRoom - 1;
            } else {
                y[i] = (value & 1) != 0 ? predicted - (value + 1) / 2 : predicted + value / 2;
            }
            y[i] |= 0x8000;
        }
        return y;
    }

    /**
     * Draws the curve through the points in X order and multiplies the residue by it; an unused
     * floor leaves the channel silent.
     */
    public final int applyCurve(Bitstream bitstream, Object lookObject, Object curveObject, float[] output) {
        VorbisLookup look = (VorbisLookup) lookObject;
        int n = bitstream.blockLength / 2;
        if (curveObject == null) {
            for (int i = 0; i < n; i++) {
                output[i] = 0;
            }
            return 0;
        }
        int[] y = (int[]) curveObject;
        int[] xs = look.decoder.map;
        int multiplier = look.decoder.depth;
        int lx = 0;
        int ly = (y[0] & 0x7fff) * multiplier;
        for (int i = 1; i < look.count; i++) {
            int point = look.entryLengths[i];
            if ((y[point] & 0x8000) != 0) {
                int hx = xs[point];
                int hy = (y[point] & 0x7fff) * multiplier;
                renderLine(lx, ly, hx, hy, output, n);
                lx = hx;
                ly = hy;
            }
        }
        for (int i = lx; i < n; i++) {
            output[i] *= INVERSE_DB[clamp(ly)];
        }
        return 1;
    }

    private static int renderPoint(int x0, int y0, int x1, int y1, int x) {
        int dy = y1 - y0;
        int offset = Math.abs(dy) * (x - x0) / (x1 - x0);
        return dy < 0 ? y0 - offset : y0 + offset;
    }

    private static void renderLine(int x0, int y0, int x1, int y1, float[] v, int n) {
        int dy = y1 - y0;
        int adx = x1 - x0;
        int base = dy / adx;
        int sy = dy < 0 ? base - 1 : base + 1;
        int ady = Math.abs(dy) - Math.abs(base) * adx;
        int y = y0;
        int err = 0;
        for (int x = x0; x < x1 && x < n; x++) {
            if (x > x0) {
                err += ady;
                if (err >= adx) {
                    err -= adx;
                    y += sy;
                } else {
                    y += base;
                }
            }
            v[x] *= INVERSE_DB[clamp(y)];
        }
    }

    private static int clamp(int y) {
        return y < 0 ? 0 : y > 255 ? 255 : y;
    }
}
