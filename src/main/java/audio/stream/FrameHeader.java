/*
 * Reads the fields of a page header from buffer starting at offset, and writes that page's CRC.
 * Byte 4 holds the version and byte 5 three flag bits. Bytes 6 to 13 hold the granule position, 14
 * to 17 a serial number and 18 to 21 a page number, all little-endian. updateCrc() runs a
 * table-driven CRC-32 over the first length header bytes and then over dataLength body bytes from
 * data at dataOffset, and stores the result in bytes 22 to 25. The lookup table is filled once in
 * the static initializer.
 */
package audio.stream;

public final class FrameHeader {

    // CRC-32 lookup table for polynomial 0x04C11DB7 (non-reflected).
    private static int[] crcTable = new int[256];
    public int dataLength;
    public int dataOffset;
    public byte[] data;
    public int length;
    public byte[] buffer;
    public int offset;

    /**
     * Eight MSB-first shift-and-XOR steps on a byte placed in the top eight bits give that byte's
     * table entry.
     */
    private static int crcStep(int crcReg) {
        for (int j = 0; j < 8; j++) {
            if ((Integer.MIN_VALUE & crcReg) != 0) {
                crcReg = (crcReg << 1) ^ 79764919;
            } else {
                crcReg <<= 1;
            }
        }
        return (~0) & crcReg;
    }

    static {
        for (int i = 0; i < crcTable.length; i++) {
            // Putting i in the top byte makes each entry the remainder for that leading byte.
            crcTable[i] = crcStep(i << 24);
        }
    }

    public final int version() {
        return this.buffer[this.offset + 4] & 255;
    }

    public final int continued() {
        return this.buffer[this.offset + 5] & 1;
    }

    /**
     * Returns the raw masked bit, 0 or 2, not 0 or 1; endOfStream() likewise gives 0 or 4, so
     * callers must test against zero.
     */
    public final int beginOfStream() {
        return this.buffer[this.offset + 5] & 2;
    }

    public final int endOfStream() {
        return this.buffer[this.offset + 5] & 4;
    }

    /**
     * The granule position: bytes 6 to 13 as a little-endian 64-bit value.
     */
    public final long granulePos() {
        return ((((((((long) (this.buffer[this.offset + 13] & 255)) << 8
                | this.buffer[this.offset + 12] & 255) << 8
                | this.buffer[this.offset + 11] & 255) << 8
                | this.buffer[this.offset + 10] & 255) << 8
                | this.buffer[this.offset + 9] & 255) << 8
                | this.buffer[this.offset + 8] & 255) << 8
                | this.buffer[this.offset + 7] & 255) << 8
                | this.buffer[this.offset + 6] & 255;
    }

    public final int serialNo() {
        // Byte 17 lands in the sign bit, so serials of 2^31 or more read as negative ints;
        // pageNo() behaves the same way.
        return ((((this.buffer[this.offset + 14] & 255) | ((this.buffer[this.offset + 15] & 255) << 8)) | ((this.buffer[this.offset + 16] & 255) << 16)) | ((this.buffer[this.offset + 17] & 255) << 24));
    }

    public final int pageNo() {
        return ((((this.buffer[this.offset + 18] & 255) | ((this.buffer[this.offset + 19] & 255) << 8)) | ((this.buffer[this.offset + 20] & 255) << 16)) | ((this.buffer[this.offset + 21] & 255) << 24));
    }

    public final void updateCrc() {
        int crcReg = 0;
        for (int i = 0; i < this.length; i++) {
            // The register starts at 0 and gets no final inversion. Header bytes are fed as they
            // stand, so bytes 22 to 25 count with whatever they hold when length covers them.
            crcReg = (crcTable[((crcReg >>> 24) & 255) ^ (this.buffer[this.offset + i] & 255)] ^ (crcReg << 8));
        }
        for (int i2 = 0; i2 < this.dataLength; i2++) {
            crcReg = (crcTable[((crcReg >>> 24) & 255) ^ (this.data[this.dataOffset + i2] & 255)] ^ (crcReg << 8));
        }
        // The CRC is stored low byte first.
        this.buffer[this.offset + 22] = (byte) crcReg;
        this.buffer[this.offset + 23] = (byte) (crcReg >>> 8);
        this.buffer[this.offset + 24] = (byte) (crcReg >>> 16);
        this.buffer[this.offset + 25] = (byte) (crcReg >>> 24);
    }
}
