package audio.stream;

/**
 * Mapping type 0: per channel a floor and a residue chosen through its submap, channel coupling,
 * and the inverse MDCT.
 */
public final class VorbisCodecImpl extends VorbisCodec {

    /**
     * Reads the mapping setup into a ChannelInfo: count submaps, maxLength coupling steps with
     * their magnitude (codes) and angle (values) channels, symbols the submap of each channel,
     * lengths2 and lengths3 the floor and residue of each submap.
     */
    public final Object decodeHeader(Input info, Output bits) {
        ChannelInfo map = new ChannelInfo();
        map.count = bits.readBits(1) == 1 ? bits.readBits(4) + 1 : 1;
        if (bits.readBits(1) == 1) {
            map.maxLength = bits.readBits(8) + 1;
            int width = Reader.ilog(info.channels - 1);
            for (int i = 0; i < map.maxLength; i++) {
                int magnitude = map.codes[i] = bits.readBits(width);
                int angle = map.values[i] = bits.readBits(width);
                if (magnitude < 0 || angle < 0 || magnitude == angle || magnitude >= info.channels || angle >= info.channels) {
                    return null;
                }
            }
        }
        if (bits.readBits(2) != 0) {
            return null;
        }
        if (map.count > 1) {
            for (int i = 0; i < info.channels; i++) {
                map.symbols[i] = bits.readBits(4);
                if (map.symbols[i] < 0 || map.symbols[i] >= map.count) {
                    return null;
                }
            }
        }
        for (int i = 0; i < map.count; i++) {
            map.lengths1[i] = bits.readBits(8);
            map.lengths2[i] = bits.readBits(8);
            map.lengths3[i] = bits.readBits(8);
            if (map.lengths2[i] < 0 || map.lengths2[i] >= info.floors.length || map.lengths3[i] < 0 || map.lengths3[i] >= info.residues.length) {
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
        look.session = session;
        look.stream = map;
        look.filters = new Filter[map.count];
        look.temps = new Object[map.count];
        look.formats = new ContainerFormat[map.count];
        look.statics = new Object[map.count];
        for (int i = 0; i < map.count; i++) {
            int floor = map.lengths2[i];
            look.filters[i] = Filter.codecs[info.floorTypes[floor]];
            look.temps[i] = look.filters[i].unpack(reader, session, info.floors[floor]);
            int residue = map.lengths3[i];
            look.formats[i] = ContainerFormat.containers[info.residueTypes[residue]];
            look.statics[i] = look.formats[i].parseBody(reader, session, info.residues[residue]);
        }
        return look;
    }

    /**
     * Decodes the rest of an audio packet into bitstream.pcm, one block of time samples per
     * channel.
     */
    public final int decodePacket(Bitstream bitstream, Object state) {
        SessionState look = (SessionState) state;
        ChannelInfo map = look.stream;
        int channels = bitstream.info.input.channels;
        int half = bitstream.blockLength / 2;
        float[][] pcm = bitstream.pcm;
        Object[] curves = new Object[channels];
        int[] nonzero = new int[channels];
        for (int i = 0; i < channels; i++) {
            int submap = map.symbols[i];
            curves[i] = look.filters[submap].decodeCurve(bitstream, look.temps[submap], null);
            nonzero[i] = curves[i] != null ? 1 : 0;
        }
        for (int i = 0; i < map.maxLength; i++) {
            if (nonzero[map.codes[i]] != 0 || nonzero[map.values[i]] != 0) {
                nonzero[map.codes[i]] = 1;
                nonzero[map.values[i]] = 1;
            }
        }
        for (int submap = 0; submap < map.count; submap++) {
            int count = 0;
            float[][] vectors = new float[channels][];
            int[] flags = new int[channels];
            for (int i = 0; i < channels; i++) {
                if (map.symbols[i] == submap) {
                    vectors[count] = pcm[i];
                    flags[count++] = nonzero[i];
                }
            }
            look.formats[submap].decodeFrames(bitstream, look.statics[submap], vectors, flags, count);
        }
        for (int i = map.maxLength - 1; i >= 0; i--) {
            float[] magnitudes = pcm[map.codes[i]];
            float[] angles = pcm[map.values[i]];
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
        for (int i = 0; i < channels; i++) {
            int submap = map.symbols[i];
            look.filters[submap].applyCurve(bitstream, look.temps[submap], curves[i], pcm[i]);
            bitstream.info.transforms[bitstream.blockFlag].inverse(pcm[i], pcm[i]);
        }
        return 0;
    }
}
