/*
 * Reads the floor 1 setup from the setup header, builds a lookup for it once, then for each packet
 * decodes one channel's point levels and scales that channel's residue by the curve they define.
 * readSetup fills a DecodeTables with partitions, classes, books and point X positions. unpack
 * derives the point count, the X order of the points and each point's two neighbours. decodeCurve
 * turns coded values into absolute Y values flagged by bit 15, and applyCurve draws lines between
 * flagged points and multiplies each output sample by a gain from a dB table. The lookup is only
 * read by decodeCurve and applyCurve, and the curve array returned by the first is passed to the
 * second.
 */
package audio.stream;

/**
 * Floor type 1: a piecewise linear curve through coded points, in dB steps. Its setup is a
 * DecodeTables; its decode state a VorbisLookup.
 */
public final class FloorFilter extends Filter {

    /**
     * Y range for each multiplier, indexed by multiplier - 1: multiplier 1 gives 256 and
     * multiplier 4 gives 64, so Y times multiplier stays near the 256-entry table (86 * 3 = 258,
     * which clamp cuts to 255).
     */
    private static final int[] RANGES = {256, 128, 86, 64};
    /**
     * Gain for each curve level; every lookup goes through clamp, so the index stays within
     * 0..255.
     */
    private static final float[] INVERSE_DB = new float[256];

    static {
        // The table of the specification: 1.0649863e-07 at 0, rising by the same ratio to 1.0 at 255.
        for (int i = 0; i < 256; i++) {
            INVERSE_DB[i] = (float) Math.exp((i - 255) * 0.06296130868913505);
        }
    }

    public final Object readSetup(Input input, Output bits) {
        DecodeTables setup = new DecodeTables();
        setup.partitions = bits.readBits(5);
        // There are up to 31 partitions, each naming one class; classes ends one past the highest
        // class seen, so only the classes in use get their descriptions read.
        int classes = 0;
        for (int i = 0; i < setup.partitions; i++) {
            setup.partitionClasses[i] = bits.readBits(4);
            classes = Math.max(classes, setup.partitionClasses[i] + 1);
        }
        for (int c = 0; c < classes; c++) {
            setup.classDimensions[c] = bits.readBits(3) + 1;
            setup.classSubclasses[c] = bits.readBits(2);
            // A negative read is treated as failure and rejects the whole setup.
            if (setup.classSubclasses[c] < 0) {
                return null;
            }
            // A master book is read only when the class has subclass bits, and it must index an
            // existing codebook.
            if (setup.classSubclasses[c] != 0) {
                setup.classMasterbooks[c] = bits.readBits(8);
                if (setup.classMasterbooks[c] < 0 || setup.classMasterbooks[c] >= input.codebookCount) {
                    return null;
                }
            }
            // A class with s subclass bits has 1 << s books, so 1, 2, 4 or 8; each is stored minus
            // one, so a coded 0 becomes -1, which means that subclass has no book.
            for (int k = 0; k < 1 << setup.classSubclasses[c]; k++) {
                setup.subclassBooks[c][k] = bits.readBits(8) - 1;
                if (setup.subclassBooks[c][k] < -1 || setup.subclassBooks[c][k] >= input.codebookCount) {
                    return null;
                }
            }
        }
        setup.multiplier = bits.readBits(2) + 1;
        // rangeBits sets the X range and the width of every further X: a value of 8 gives
        // endpoints 0 and 256 and 8-bit X values.
        int rangeBits = bits.readBits(4);
        if (rangeBits < 0) {
            return null;
        }
        setup.xList[0] = 0;
        setup.xList[1] = 1 << rangeBits;
        int count = 2;
        for (int i = 0; i < setup.partitions; i++) {
            for (int k = 0; k < setup.classDimensions[setup.partitionClasses[i]]; k++) {
                // Guards the fixed length of xList; a setup with more points than it holds returns
                // null instead of writing past the end.
                if (count >= setup.xList.length) {
                    return null;
                }
                setup.xList[count++] = bits.readBits(rangeBits);
            }
        }
        return setup;
    }

    /**
     * Sorts the points by X and finds each point's low and high neighbours among the points
     * before it.
     */
    public final Object unpack(Reader reader, Session session, Object setupObject) {
        DecodeTables setup = (DecodeTables) setupObject;
        VorbisLookup look = new VorbisLookup();
        look.setup = setup;
        // Points 0 and 1 are the two fixed endpoints; each partition adds the dimension count of
        // its class.
        look.points = 2;
        for (int i = 0; i < setup.partitions; i++) {
            look.points += setup.classDimensions[setup.partitionClasses[i]];
        }
        look.xRange = setup.xList[1];
        look.yRange = RANGES[setup.multiplier - 1];
        // Insertion sort of point indices by X; the strict comparison keeps points with equal X in
        // their coded order.
        for (int i = 0; i < look.points; i++) {
            int place = i;
            while (place > 0 && setup.xList[look.sortedPoints[place - 1]] > setup.xList[i]) {
                look.sortedPoints[place] = look.sortedPoints[place - 1];
                place--;
            }
            look.sortedPoints[place] = i;
        }
        // For each point from 2 on, low becomes the earlier point with the greatest X below its
        // own, and high the earlier point with the least X above it, starting from the two
        // endpoints. Example: xList {0, 128, 64, 32} gives point 2 the neighbours 0 and 1, and
        // point 3 the neighbours 0 and 2.
        for (int i = 2; i < look.points; i++) {
            int low = 0;
            int high = 1;
            for (int j = 0; j < i; j++) {
                int x = setup.xList[j];
                if (x > setup.xList[low] && x < setup.xList[i]) {
                    low = j;
                }
                if (x < setup.xList[high] && x > setup.xList[i]) {
                    high = j;
                }
            }
            look.lowNeighbours[i - 2] = low;
            look.highNeighbours[i - 2] = high;
        }
        return look;
    }

    /**
     * Reads the points of one channel and works out their final Y values; a point that takes part
     * in the curve has bit 15 set. Returns null when the floor is unused in this packet.
     */
    public final Object decodeCurve(Bitstream bitstream, Object lookObject, Object previous) {
        VorbisLookup look = (VorbisLookup) lookObject;
        DecodeTables setup = look.setup;
        Output bits = bitstream.bitBuffer;
        CodebookDecoder[] books = bitstream.info.codebooks;
        // A leading 0 bit means this channel has no floor in the packet; returning null makes
        // applyCurve zero the channel.
        if (bits.readBits(1) != 1) {
            return null;
        }
        int range = look.yRange;
        int[] y = new int[look.points];
        // Each endpoint Y takes ilog(range - 1) bits: 8 for a range of 256, 7 for 128 and 86, and
        // 6 for 64.
        int width = Reader.ilog(range - 1);
        y[0] = bits.readBits(width);
        y[1] = bits.readBits(width);
        if (y[1] < 0) {
            return null;
        }
        int offset = 2;
        for (int i = 0; i < setup.partitions; i++) {
            int c = setup.partitionClasses[i];
            int subBits = setup.classSubclasses[c];
            int classValue = 0;
            // With subclass bits, one master book entry chooses the books for all of the class's
            // points, subBits bits per point, lowest bits first: with subBits 2 and a value of 13,
            // the first point uses subclass 1 and the second uses subclass 3.
            if (subBits > 0) {
                classValue = books[setup.classMasterbooks[c]].readEntry(bits);
                if (classValue < 0) {
                    return null;
                }
            }
            for (int j = 0; j < setup.classDimensions[c]; j++) {
                int book = setup.subclassBooks[c][classValue & ((1 << subBits) - 1)];
                classValue >>>= subBits;
                // Without a book the coded value stays 0, which later means the prediction is
                // used.
                if (book >= 0) {
                    if ((y[offset + j] = books[book].readEntry(bits)) < 0) {
                        return null;
                    }
                }
            }
            offset += setup.classDimensions[c];
        }
        // The two endpoints always take part in the curve.
        y[0] |= 0x8000;
        y[1] |= 0x8000;
        for (int i = 2; i < look.points; i++) {
            int low = look.lowNeighbours[i - 2];
            int high = look.highNeighbours[i - 2];
            // The prediction uses the neighbours' final Y values with the flag masked off; both
            // neighbours are earlier points, so their values are already resolved.
            int predicted = renderPoint(setup.xList[low], y[low] & 0x7fff, setup.xList[high], y[high] & 0x7fff, setup.xList[i]);
            int value = y[i];
            // The coded value is an offset around the prediction, folded into the room on the
            // nearer side. Example with range 256 and prediction 100: room is 200, value 7 gives
            // 96, value 8 gives 104, and value 230 lies past the room and gives 230 - 100 + 100 =
            // 230.
            int highRoom = range - predicted;
            int lowRoom = predicted;
            int room = Math.min(highRoom, lowRoom) * 2;
            // A zero value takes the prediction and is not flagged, so applyCurve draws no line to
            // it.
            if (value == 0) {
                y[i] = predicted;
                continue;
            }
            // A coded change also makes both neighbours part of the curve.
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
        // The curve covers half a block, the part that the residue fills.
        int n = bitstream.blockLength / 2;
        if (curveObject == null) {
            for (int i = 0; i < n; i++) {
                output[i] = 0;
            }
            return 0;
        }
        int[] y = (int[]) curveObject;
        int[] xs = look.setup.xList;
        int multiplier = look.setup.multiplier;
        int lx = 0;
        // The first line starts at X 0, with point 0's level scaled by the multiplier.
        int ly = (y[0] & 0x7fff) * multiplier;
        // Walks the points in X order from the second one and draws only to flagged points, so
        // unflagged points are bridged by one straight line.
        for (int i = 1; i < look.points; i++) {
            int point = look.sortedPoints[i];
            if ((y[point] & 0x8000) != 0) {
                int hx = xs[point];
                int hy = (y[point] & 0x7fff) * multiplier;
                renderLine(lx, ly, hx, hy, output, n);
                lx = hx;
                ly = hy;
            }
        }
        // From the last flagged X to the end of the half block the last level holds; renderLine
        // stops at n, so nothing is written past it.
        for (int i = lx; i < n; i++) {
            output[i] *= INVERSE_DB[clamp(ly)];
        }
        return 1;
    }

    /**
     * Integer interpolation between two points, truncated toward y0. Example: from (0, 10) to (8,
     * 20) at x 3, offset is 10 * 3 / 8 = 3, giving 13.
     */
    private static int renderPoint(int x0, int y0, int x1, int y1, int x) {
        int dy = y1 - y0;
        int offset = Math.abs(dy) * (x - x0) / (x1 - x0);
        return dy < 0 ? y0 - offset : y0 + offset;
    }

    /**
     * Integer line drawing from x0 up to but not including x1: base is the slope truncated toward
     * zero, sy is one step further, and err collects the remainder ady until it reaches adx.
     * Example from (0, 0) to (4, 10): base 2, sy 3 and ady 2 give levels 0, 2, 5 and 7; x1 itself
     * belongs to the next segment or to the final fill.
     */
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

    /**
     * Keeps a level inside INVERSE_DB; levels above 255, which multiplier 3 can produce, map to a
     * gain of 1.0.
     */
    private static int clamp(int y) {
        return y < 0 ? 0 : y > 255 ? 255 : y;
    }
}
