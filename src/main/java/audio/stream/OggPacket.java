/*
 * Describes one packet from OggStreamState.packetOut as an offset and length into data.
 */
package audio.stream;

public final class OggPacket {

   public byte[] data;
   public int packetOffset;
   public int length;
   public int beginOfStream;
   public int endOfStream;
   public long granulePos;
   public long packetNumber;
}
