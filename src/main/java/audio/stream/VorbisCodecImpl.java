/*
 * Decodes Vorbis mapping type 0 in three stages that pass a state object along. decodeHeader reads
 * the mapping setup into a ChannelInfo, or returns null when the setup is invalid. decodeBlock
 * turns that ChannelInfo and a mode into a SessionState that holds the floor and residue handlers
 * of each submap, and decodePacket uses that SessionState for each audio packet. Within a packet,
 * floors come first, then residues per submap, then inverse coupling, then floor application and
 * the inverse transform, and each channel is rebuilt in place in bitstream.pcm.
 */
package audio.stream;

/**
 * Mapping type 0: per channel a floor and a residue chosen through its submap, channel coupling,
 * and the inverse MDCT.
 */
public final class VorbisCodecImpl extends VorbisCodec {

    /**
     * Reads the mapping setup into a ChannelInfo: the submaps, the coupling steps with their
     * magnitude and angle channels, the submap of each channel, and the floor and residue of each
     * submap.
     */
    public final Object decodeHeader(Input info, Output bits) {
        ChannelInfo map = new ChannelInfo();
        // One flag bit chooses between a single submap and a 4-bit count plus one, which gives 1
        // to 16 submaps.
        map.submaps = bits.readBits(1) == 1 ? bits.readBits(4) + 1 : 1;
        if (bits.readBits(1) == 1) {
            // The step count is stored minus one, so there are 1 to 256 steps; without the flag no
            // steps are read here.
            map.couplingSteps = bits.readBits(8) + 1;
            // Each channel number in a step takes as many bits as Reader.ilog gives for the
            // highest channel index.
            int width = Reader.ilog(info.channels - 1);
            for (int i = 0; i < map.couplingSteps; i++) {
                int magnitude = map.couplingMagnitudes[i] = bits.readBits(width);
                int angle = map.couplingAngles[i] = bits.readBits(width);
                // A step must pair two different existing channels, and a negative read is also
                // refused; any failure makes the whole setup null.
                if (magnitude < 0 || angle < 0 || magnitude == angle || magnitude >= info.channels || angle >= info.channels) {
                    return null;
                }
            }
        }
        // The two reserved bits must be zero.
        if (bits.readBits(2) != 0) {
            return null;
        }
        // Per-channel submap numbers are in the stream only when there is more than one submap,
        // and each must name an existing submap.
        if (map.submaps > 1) {
            for (int i = 0; i < info.channels; i++) {
                map.channelSubmaps[i] = bits.readBits(4);
                if (map.channelSubmaps[i] < 0 || map.channelSubmaps[i] >= map.submaps) {
                    return null;
                }
            }
        }
        for (int i = 0; i < map.submaps; i++) {
            // Each submap reads a time value, a floor index and a residue index, in that order.
            // The floor and residue indices are checked here because decodeBlock uses them
            // directly to index info.floors and info.residues.
            map.submapTimes[i] = bits.readBits(8);
            map.submapFloors[i] = bits.readBits(8);
            map.submapResidues[i] = bits.readBits(8);
            if (map.submapFloors[i] < 0 || map.submapFloors[i] >= info.floors.length || map.submapResidues[i] < 0 || map.submapResidues[i] >= info.residues.length) {
                return null;
            }
        }
        return map;
    }

    /**
     * Prepares the floors and residues of each submap for one mode.
     */
    public final Object decodeBlock(Reader reader, Session session, Object state) {
        ChannelInfo map = (ChannelInfo) state;
        Input info = reader.input;
        SessionState look = new SessionState();
        look.mode = session;
        look.mapping = map;
        look.floors = new Filter[map.submaps];
        look.floorStates = new Object[map.submaps];
        look.residues = new ContainerFormat[map.submaps];
        look.residueStates = new Object[map.submaps];
        // For each submap, the floor's type number selects a handler from Filter.types, which
        // unpacks that floor's setup for this mode; residues go the same way through
        // ContainerFormat.types. All four arrays are indexed by the same submap number that
        // decodePacket uses.
        for (int i = 0; i < map.submaps; i++) {
            int floor = map.submapFloors[i];
            look.floors[i] = Filter.types[info.floorTypes[floor]];
            look.floorStates[i] = look.floors[i].unpack(reader, session, info.floors[floor]);
            int residue = map.submapResidues[i];
            look.residues[i] = ContainerFormat.types[info.residueTypes[residue]];
            look.residueStates[i] = look.residues[i].parseBody(reader, session, info.residues[residue]);
        }
        return look;
    }

    /**
     * Decodes the rest of an audio packet into bitstream.pcm, one block of time samples per
     * channel.
     */
    public final int decodePacket(Bitstream bitstream, Object state) {
        SessionState look = (SessionState) state;
        ChannelInfo map = look.mapping;
        int channels = bitstream.info.input.channels;
        // Floors, residues and coupling work only on the first half of the block.
        int half = bitstream.blockLength / 2;
        float[][] pcm = bitstream.pcm;
        Object[] curves = new Object[channels];
        int[] nonzero = new int[channels];
        for (int i = 0; i < channels; i++) {
            int submap = map.channelSubmaps[i];
            // A null curve marks a channel that has nothing coded in this packet.
            curves[i] = look.floors[submap].decodeCurve(bitstream, look.floorStates[submap], null);
            nonzero[i] = curves[i] != null ? 1 : 0;
        }
        // If either channel of a coupled pair has content, both must be decoded: with magnitude 0
        // and angle 2, uncoupling below makes the magnitude -2.
        for (int i = 0; i < map.couplingSteps; i++) {
            if (nonzero[map.couplingMagnitudes[i]] != 0 || nonzero[map.couplingAngles[i]] != 0) {
                nonzero[map.couplingMagnitudes[i]] = 1;
                nonzero[map.couplingAngles[i]] = 1;
            }
        }
        // The channels of one submap are packed into the first count slots in channel order, with
        // their nonzero flags alongside, so the residue writes straight into those channels' pcm
        // arrays.
        for (int submap = 0; submap < map.submaps; submap++) {
            int count = 0;
            float[][] vectors = new float[channels][];
            int[] flags = new int[channels];
            for (int i = 0; i < channels; i++) {
                if (map.channelSubmaps[i] == submap) {
                    vectors[count] = pcm[i];
                    flags[count++] = nonzero[i];
                }
            }
            look.residues[submap].decodeFrames(bitstream, look.residueStates[submap], vectors, flags, count);
        }
        // The steps are undone in reverse order. Worked: m=3, a=1 gives magnitude 3 and angle 2;
        // m=3, a=-1 gives 2 and 3; m=-3, a=1 gives -3 and -2; m=-3, a=-1 gives -2 and -3.
        for (int i = map.couplingSteps - 1; i >= 0; i--) {
            float[] magnitudes = pcm[map.couplingMagnitudes[i]];
            float[] angles = pcm[map.couplingAngles[i]];
            for (int j = 0; j < half; j++) {
                float m = magnitudes[j];
                float a = angles[j];
                if (m > 0) {
                    angles[j] = a > 0 ? m - a : m;
                    magnitudes[j] = a > 0 ? m : m + a;
                } else {
                    angles[j] = a > 0 ? m + a : m;
                    magnitudes[j] = a > 0 ? m : m - a;
                }
            }
        }
        // Only after uncoupling is each channel's floor curve applied, and then the block is
        // inverse transformed in place with the transform that blockFlag selects.
        for (int i = 0; i < channels; i++) {
            int submap = map.channelSubmaps[i];
            look.floors[submap].applyCurve(bitstream, look.floorStates[submap], curves[i], pcm[i]);
            bitstream.info.transforms[bitstream.blockFlag].inverse(pcm[i], pcm[i]);
        }
        return 0;
    }
}
