/*
 * Groups public decoding fields with no behaviour; users set and read them directly.
 */
package audio.stream;

public final class VorbisBlockState {

   public VorbisInfo info;
   public int pcmOffset;
   public int passes;
   public CodebookDecoder[] books;
   public CodebookDecoder classBook;
   public int[][] partBooks;
   public int classWords;
   public int[][] classMap;
}
