/*
 * Holds the stream parameters and setup parsed from the three Vorbis header packets, which
 * headerIn accepts only in the order identification, comment, setup. A nonzero sampleRate marks
 * that identification has been read, and a non-null vendor in the comment header marks that the
 * comment packet has been read. readSetup fills codebooks, then floors, residues and mappings
 * through the type tables of Filter, ContainerFormat and VorbisCodec, then modes; each stage
 * checks its type and index ranges and fails with -1.
 */
package audio.stream;

/**
 * The stream setup read from the three Vorbis header packets: identification, comment and setup.
 */
public final class Input {
    public int channels;
    public int sampleRate;
    public int bitrate;
    /**
     * Short and long block sizes at index 0 and 1, both powers of two.
     */
    public int[] blockSizes = new int[2];
    public int codebookCount;
    public Codebook[] codebooks;
    public int[] floorTypes;
    public Object[] floors;
    public int[] residueTypes;
    public Object[] residues;
    public int[] mappingTypes;
    public Object[] mappingSetups;
    public Session[] modes;

    /**
     * Also resets the identification values, so a new identification header is accepted again.
     */
    public final void init() {
        channels = 0;
        sampleRate = 0;
        bitrate = 0;
        clear();
    }

    /**
     * Drops the setup; the format of the identification header stays known until the next init.
     */
    public final void clear() {
        codebookCount = 0;
        codebooks = null;
        floorTypes = null;
        floors = null;
        residueTypes = null;
        residues = null;
        mappingTypes = null;
        mappingSetups = null;
        modes = null;
    }

    /**
     * Reads one header packet; returns 0, or -1 when the packet is not the Vorbis header expected
     * next.
     */
    public final int headerIn(CommentHeader comment, OggPacket packet) {
        Output bits = new Output();
        bits.setSource(packet.data, packet.packetOffset, packet.length);
        // Every header starts with a type byte and the six bytes spelling vorbis; anything else is
        // refused.
        int type = bits.readBits(8);
        byte[] id = new byte[6];
        bits.readBytes(id, 6);
        if (!"vorbis".equals(new String(id))) {
            return -1;
        }
        switch (type) {
        case 1:
            // Identification must come on the beginning-of-stream packet and is accepted only
            // once, while sampleRate is still 0.
            if (packet.beginOfStream == 0 || sampleRate != 0) {
                return -1;
            }
            return readIdentification(bits);
        case 3:
            if (sampleRate == 0) {
                return -1;
            }
            return comment.parse(bits);
        case 5:
            // Setup requires the comment header to have been parsed first, which shows as its
            // vendor being set.
            if (sampleRate == 0 || comment.vendor == null) {
                return -1;
            }
            return readSetup(bits);
        default:
            return -1;
        }
    }

    private int readIdentification(Output bits) {
        // The version field must be 0.
        if (bits.readBits(32) != 0) {
            return -1;
        }
        channels = bits.readBits(8);
        sampleRate = bits.readBits(32);
        // Of the three 32-bit bitrate fields, only the middle one is kept.
        bits.readBits(32);
        bitrate = bits.readBits(32);
        bits.readBits(32);
        // Each size is two raised to a 4-bit exponent: 8 gives 256 and 11 gives 2048.
        blockSizes[0] = 1 << bits.readBits(4);
        blockSizes[1] = 1 << bits.readBits(4);
        // Block sizes must be at least 64, ordered short to long and at most 8192, and the framing
        // bit must be set; on failure init resets everything, so the packet leaves no partly read
        // state behind.
        if (sampleRate < 1 || channels < 1 || blockSizes[0] < 64 || blockSizes[1] < blockSizes[0]
                || blockSizes[1] > 8192 || bits.readBits(1) != 1) {
            init();
            return -1;
        }
        return 0;
    }

    private int readSetup(Output bits) {
        // The count is stored minus one, which allows 1 to 256 codebooks.
        codebookCount = bits.readBits(8) + 1;
        codebooks = new Codebook[codebookCount];
        for (int i = 0; i < codebookCount; i++) {
            codebooks[i] = new Codebook();
            if (codebooks[i].readCodebook(bits) < 0) {
                return -1;
            }
        }
        // Time domain transform entries are checked against the type table and read, but nothing
        // from them is kept.
        int count = bits.readBits(6) + 1;
        for (int i = 0; i < count; i++) {
            int type = bits.readBits(16);
            if (type < 0 || type >= MediaCodec.types.length) {
                return -1;
            }
            MediaCodec.types[type].read();
        }
        count = bits.readBits(6) + 1;
        floorTypes = new int[count];
        floors = new Object[count];
        for (int i = 0; i < count; i++) {
            floorTypes[i] = bits.readBits(16);
            // The type is range-checked before it indexes the table, and a null setup from that
            // type's reader fails the whole header.
            if (floorTypes[i] < 0 || floorTypes[i] >= Filter.types.length
                    || (floors[i] = Filter.types[floorTypes[i]].readSetup(this, bits)) == null) {
                return -1;
            }
        }
        count = bits.readBits(6) + 1;
        residueTypes = new int[count];
        residues = new Object[count];
        for (int i = 0; i < count; i++) {
            residueTypes[i] = bits.readBits(16);
            if (residueTypes[i] < 0 || residueTypes[i] >= ContainerFormat.types.length
                    || (residues[i] = ContainerFormat.types[residueTypes[i]].parseHeader(this, bits)) == null) {
                return -1;
            }
        }
        count = bits.readBits(6) + 1;
        mappingTypes = new int[count];
        mappingSetups = new Object[count];
        for (int i = 0; i < count; i++) {
            mappingTypes[i] = bits.readBits(16);
            if (mappingTypes[i] < 0 || mappingTypes[i] >= VorbisCodec.types.length
                    || (mappingSetups[i] = VorbisCodec.types[mappingTypes[i]].decodeHeader(this, bits)) == null) {
                return -1;
            }
        }
        count = bits.readBits(6) + 1;
        modes = new Session[count];
        for (int i = 0; i < count; i++) {
            modes[i] = new Session();
            // blockFlag selects the short or long block size for packets in this mode.
            modes[i].blockFlag = bits.readBits(1);
            int windowType = bits.readBits(16);
            int transformType = bits.readBits(16);
            modes[i].mapping = bits.readBits(8);
            // Window and transform types must both be 0, and mapping must index one of the
            // mappings read above.
            if (windowType != 0 || transformType != 0 || modes[i].mapping < 0 || modes[i].mapping >= mappingTypes.length) {
                return -1;
            }
        }
        // A closing framing bit of 1 ends a valid setup header.
        return bits.readBits(1) == 1 ? 0 : -1;
    }
}
