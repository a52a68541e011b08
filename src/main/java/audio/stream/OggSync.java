/*
 * Collects incoming stream bytes and splits them into pages. Callers reserve room with
 * ensureCapacity, write at the returned index, commit with advance, and then call nextPage until
 * it stops returning 1. parsePage checks the capture pattern, sizes the body from the segment
 * table, verifies the checksum through FrameHeader.updateCrc, and on success points the caller's
 * FrameHeader at the page inside data. On a bad header or checksum it skips ahead to the next byte
 * of value 79 and reports the skipped count as a negative number.
 */
package audio.stream;

public final class OggSync {
    /**
     * The unread bytes are data[pageStart..writeIndex).
     */
    public byte[] data;
    public int capacity;
    public int writeIndex;
    public int pageStart;
    /**
     * nextPage sets this to 1 after a sync failure, and a successful page clears it. While it is
     * set, a single nextPage call keeps skipping bad data instead of returning -1 again.
     */
    public int needSync;
    /**
     * A nonzero value means the current page's header has already been parsed, so a later call
     * only waits for the body.
     */
    public int pageHeaderSize;
    public int pageBodySize;
    private FrameHeader pageParser = new FrameHeader();
    private byte[] savedCrc = new byte[4];

    public final int releaseBuffer() {
        data = null;
        return 0;
    }

    /**
     * Compacts first by moving the unread bytes to index 0, then grows when free space is short,
     * adding 4096 spare bytes. For example, with writeIndex 100, capacity 100 and needed 500, the
     * new size is 4696.
     */
    public final int ensureCapacity(int needed) {
        if (pageStart != 0) {
            writeIndex -= pageStart;
            if (writeIndex > 0) {
                System.arraycopy(data, pageStart, data, 0, writeIndex);
            }
            pageStart = 0;
        }
        if (needed > capacity - writeIndex) {
            int newSize = needed + writeIndex + 4096;
            if (data != null) {
                byte[] newData = new byte[newSize];
                System.arraycopy(data, 0, newData, 0, data.length);
                data = newData;
            } else {
                data = new byte[newSize];
            }
            capacity = newSize;
        }
        return writeIndex;
    }

    /**
     * Commits n written bytes, but returns -1 and changes nothing if that would pass the capacity.
     */
    public final int advance(int n) {
        if (writeIndex + n > capacity) {
            return -1;
        }
        writeIndex += n;
        return 0;
    }

    private int parsePage(FrameHeader s) {
        int rc;
        int headerSize;
        int bodyStart = pageStart;
        int available = writeIndex - pageStart;
        if (pageHeaderSize == 0) {
            // The segment count at offset 26 cannot be read until 27 bytes are present; returning
            // 0 means more data is needed.
            if (available < 27) {
                return 0;
            }
            // "OggS" capture pattern
            if (data[bodyStart] != 79 || data[bodyStart + 1] != 103 || data[bodyStart + 2] != 103
                    || data[bodyStart + 3] != 83) {
                pageHeaderSize = 0;
                pageBodySize = 0;
                int nextPage = 0;
                // The scan starts one byte past pageStart, and if no 79 turns up all buffered
                // bytes are dropped. For example, with pageStart 10 and a match at 15, pageStart
                // becomes 15 and the method returns -5.
                for (int offset = 0; offset < available - 1; offset++) {
                    if (data[bodyStart + 1 + offset] == 79) {
                        nextPage = bodyStart + 1 + offset;
                        break;
                    }
                }
                if (nextPage == 0) {
                    nextPage = writeIndex;
                }
                pageStart = nextPage;
                return -(nextPage - bodyStart);
            }
            // The header length is 27 plus the unsigned segment count, so 3 segments give 30.
            headerSize = (data[bodyStart + 26] & 255) + 27;
            if (available < headerSize) {
                return 0;
            }
            // The body size is the sum of the segment values, each 0 to 255, so 255, 255 and 10
            // give 520.
            for (int i = 0; i < (data[bodyStart + 26] & 255); i++) {
                pageBodySize += data[bodyStart + 27 + i] & 255;
            }
            pageHeaderSize = headerSize;
        }
        // With the body incomplete, the stored sizes are kept so the header is not parsed again.
        if (pageBodySize + pageHeaderSize > available) {
            return 0;
        }
        // recompute the page checksum and compare it with the stored one
        synchronized (savedCrc) {
            // The stored checksum is saved and its four bytes zeroed before the sum is computed.
            // updateCrc then writes its result into those same bytes, where it is compared with
            // the saved copy.
            System.arraycopy(data, bodyStart + 22, savedCrc, 0, 4);
            data[bodyStart + 22] = 0;
            data[bodyStart + 23] = 0;
            data[bodyStart + 24] = 0;
            data[bodyStart + 25] = 0;
            FrameHeader header = pageParser;
            header.buffer = data;
            header.offset = bodyStart;
            header.length = pageHeaderSize;
            header.data = data;
            header.dataOffset = bodyStart + pageHeaderSize;
            header.dataLength = pageBodySize;
            header.updateCrc();
            if (savedCrc[0] != data[bodyStart + 22] || savedCrc[1] != data[bodyStart + 23] || savedCrc[2] != data[bodyStart + 24] || savedCrc[3] != data[bodyStart + 25]) {
                // On a mismatch the original bytes are restored before the resync scan.
                System.arraycopy(savedCrc, 0, data, bodyStart + 22, 4);
                pageHeaderSize = 0;
                pageBodySize = 0;
                int nextPage = 0;
                for (int offset = 0; offset < available - 1; offset++) {
                    if (data[bodyStart + 1 + offset] == 79) {
                        nextPage = bodyStart + 1 + offset;
                        break;
                    }
                }
                if (nextPage == 0) {
                    nextPage = writeIndex;
                }
                pageStart = nextPage;
                return -(nextPage - bodyStart);
            }
        }
        int pageStart = this.pageStart;
        if (s != null) {
            s.buffer = data;
            s.offset = pageStart;
            s.length = pageHeaderSize;
            s.data = data;
            s.dataOffset = pageStart + pageHeaderSize;
            s.dataLength = pageBodySize;
        }
        needSync = 0;
        // Success consumes the whole page and returns its length, so a 30-byte header with a
        // 520-byte body gives 550.
        this.pageStart += rc = pageHeaderSize + pageBodySize;
        pageHeaderSize = 0;
        pageBodySize = 0;
        return rc;
    }

    /**
     * Returns 1 when a page is ready and 0 when more data is needed. It returns -1 once each time
     * sync is lost.
     */
    public final int nextPage(FrameHeader s) {
        int rc;
        do {
            if ((rc = parsePage(s)) > 0) {
                return 1;
            }
            if (rc == 0) {
                return 0;
            }
        } while (needSync != 0);
        needSync = 1;
        return -1;
    }

    /**
     * Forgets all buffered bytes and parse progress but keeps the array and its capacity.
     */
    public final int clear() {
        writeIndex = 0;
        pageStart = 0;
        needSync = 0;
        pageHeaderSize = 0;
        pageBodySize = 0;
        return 0;
    }
}
