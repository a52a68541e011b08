/*
 * Reassembles packets from Ogg pages. pageIn appends each page body to data and adds one entry per
 * lacing value to lacing and granules; packetOut walks those entries and joins runs of 255-valued
 * segments into packets. The low byte of an entry is the segment length, and bits 256, 512 and
 * 1024 flag begin of stream, end of stream and a gap. Bytes and entries already handed out are
 * compacted away only at the next pageIn, so a packet's data stays in place until then.
 */
package audio.stream;

public final class OggStreamState {

   public OggStreamState() {
      this.allocate();
   }

   private void allocate() {
      // The starting sizes are 16384 bytes and 1024 entries, and granules always matches the
      // length of lacing.
      this.capacity = 16384;
      this.data = new byte[this.capacity];
      this.lacingCapacity = 1024;
      this.lacing = new int[this.lacingCapacity];
      this.granules = new long[this.lacingCapacity];
   }

   public final void reset(int serialNo) {
      int index;
      // Clears the array contents and sets serialNo, but fill, lacingFill, pageSequence and the
      // other counters keep their values. After dispose, the arrays are allocated again.
      if(this.data != null) {
         for(index = 0; index < this.data.length; ++index) {
            this.data[index] = 0;
         }

         for(index = 0; index < this.lacing.length; ++index) {
            this.lacing[index] = 0;
         }

         for(index = 0; index < this.granules.length; ++index) {
            this.granules[index] = 0L;
         }
      } else {
         this.allocate();
      }

      this.serialNo = serialNo;
   }

   public final void dispose() {
      this.data = null;
      this.lacing = null;
      this.granules = null;
   }

   private void ensureDataCapacity(int needed) {
      // Grows only when fill + needed reaches capacity, adding needed + 1024. For example,
      // capacity 16384, fill 16000 and needed 500 give 17908.
      if(this.capacity <= this.fill + needed) {
         this.capacity += needed + 1024;
         byte[] grown = new byte[this.capacity];
         System.arraycopy(this.data, 0, grown, 0, this.data.length);
         this.data = grown;
      }

   }

   private void ensureLacingCapacity(int needed) {
      // lacing and granules grow together so their indices stay parallel.
      if(this.lacingCapacity <= this.lacingFill + needed) {
         this.lacingCapacity += needed + 32;
         int[] grownLacing = new int[this.lacingCapacity];
         System.arraycopy(this.lacing, 0, grownLacing, 0, this.lacing.length);
         this.lacing = grownLacing;
         long[] grownGranules = new long[this.lacingCapacity];
         System.arraycopy(this.granules, 0, grownGranules, 0, this.granules.length);
         this.granules = grownGranules;
      }

   }

   public final int packetOut(OggPacket packet) {
      int index = this.packetIndex;
      // Entries from lacingReturned onward belong to packets not yet finished, so 0 is returned
      // before reaching them.
      if(this.lacingReturned <= index) {
         return 0;
      } else if((this.lacing[index] & 1024) != 0) {
         // hole left by a page sequence gap
         this.packetIndex = index + 1;
         ++this.packetsOut;
         return -1;
      } else {
         int segment = this.lacing[index] & 255;
         int size = 0;
         packet.data = this.data;
         packet.packetOffset = this.consumedBytes;
         packet.endOfStream = this.lacing[index] & 512;
         packet.beginOfStream = this.lacing[index] & 256;

         // A 255 segment continues the packet. Lacing 255, 255, 10 yields one 520-byte packet over
         // three entries, with the last entry's granule and end of stream if any of those entries
         // carries 512.
         for(size += segment; segment == 255; size += segment) {
            segment = this.lacing[++index] & 255;
            if((this.lacing[index] & 512) != 0) {
               packet.endOfStream = 512;
            }
         }

         packet.packetNumber = this.packetsOut;
         packet.granulePos = this.granules[index];
         packet.length = size;
         // Bytes are only marked consumed here; pageIn removes them later.
         this.consumedBytes += size;
         this.packetIndex = index + 1;
         ++this.packetsOut;
         return 1;
      }
   }

   /**
    * Returns -1 for a different serial number or a version above 0, and 0 otherwise.
    * Compaction of consumed bytes and lacing happens first, even when the page is then rejected.
    */
   public final int pageIn(FrameHeader page) {
      byte[] header = page.buffer;
      int headerOffset = page.offset;
      byte[] body = page.data;
      int bodyOffset = page.dataOffset;
      int bodyLength = page.dataLength;
      int segment = 0;
      int version = page.version();
      int continued = page.continued();
      int beginOfStream = page.beginOfStream();
      int endOfStream = page.endOfStream();
      long granulePos = page.granulePos();
      int pageSerialNo = page.serialNo();
      int pageNo = page.pageNo();
      // Byte 26 of an Ogg page header is the segment count, and the lacing values start at byte
      // 27.
      int segments = header[headerOffset + 26] & 255;
      int returned = this.packetIndex;
      int consumed;
      if((consumed = this.consumedBytes) != 0) {
         this.fill -= consumed;
         if(this.fill != 0) {
            System.arraycopy(this.data, consumed, this.data, 0, this.fill);
         }

         this.consumedBytes = 0;
      }

      if(returned != 0) {
         if(this.lacingFill - returned != 0) {
            System.arraycopy(this.lacing, returned, this.lacing, 0, this.lacingFill - returned);
            System.arraycopy(this.granules, returned, this.granules, 0, this.lacingFill - returned);
         }

         this.lacingFill -= returned;
         this.lacingReturned -= returned;
         this.packetIndex = 0;
      }

      if(pageSerialNo != this.serialNo) {
         return -1;
      } else if(version > 0) {
         return -1;
      } else {
         this.ensureLacingCapacity(segments + 1);
         // An unexpected page number drops the unfinished packet's entries and bytes. Unless
         // pageSequence is -1, it also adds a 1024 gap marker, which packetOut reports as -1.
         if(pageNo != this.pageSequence) {
            for(int index = this.lacingReturned; index < this.lacingFill; ++index) {
               this.fill -= this.lacing[index] & 255;
            }

            this.lacingFill = this.lacingReturned;
            if(this.pageSequence != -1) {
               this.lacing[this.lacingFill++] = 1024;
               ++this.lacingReturned;
            }

            // skip the leading segments of a packet continued from a lost page
            if(continued != 0) {
               beginOfStream = 0;

               // Leading lacing 255, 255, 40 skips 550 body bytes and three segments; the loop
               // stops after the first value below 255.
               while(segment < segments) {
                  int value = header[headerOffset + 27 + segment] & 255;
                  bodyOffset += value;
                  bodyLength -= value;
                  if(value < 255) {
                     ++segment;
                     break;
                  }

                  ++segment;
               }
            }
         }

         if(bodyLength != 0) {
            this.ensureDataCapacity(bodyLength);
            System.arraycopy(body, bodyOffset, this.data, this.fill, bodyLength);
            this.fill += bodyLength;
         }

         int lastComplete = -1;

         // Only entries up to the last value below 255 become returnable. With lacing 100, 255,
         // 255, packetOut sees the first packet while the other two entries wait for the next
         // page.
         while(segment < segments) {
            int value = header[headerOffset + 27 + segment] & 255;
            this.lacing[this.lacingFill] = value;
            this.granules[this.lacingFill] = -1L;
            if(beginOfStream != 0) {
               this.lacing[this.lacingFill] |= 256;
               beginOfStream = 0;
            }

            if(value < 255) {
               lastComplete = this.lacingFill;
            }

            ++this.lacingFill;
            ++segment;
            if(value < 255) {
               this.lacingReturned = this.lacingFill;
            }
         }

         if(lastComplete != -1) {
            // Only the last packet finished on this page gets the page granule; the others keep
            // -1.
            this.granules[lastComplete] = granulePos;
         }

         if(endOfStream != 0 && this.lacingFill > 0) {
            // End of stream is flagged on the final entry, and packetOut copies it to the packet
            // containing that entry.
            this.lacing[this.lacingFill - 1] |= 512;
         }

         this.pageSequence = pageNo + 1;
         return 0;
      }
   }

   public byte[] data;
   public int capacity;
   public int fill;
   /**
    * Bytes at the front of data that packetOut has already handed out.
    */
   private int consumedBytes;
   public int[] lacing;
   public long[] granules;
   public int lacingCapacity;
   public int lacingFill;
   /**
    * Entries below lacingReturned form complete packets, and packetIndex is the next entry
    * packetOut reads.
    */
   public int lacingReturned;
   public int packetIndex;
   public int serialNo;
   public int pageSequence;
   public long packetsOut;
}
