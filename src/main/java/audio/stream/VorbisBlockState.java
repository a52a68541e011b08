package audio.stream;

/**
 * Plain holder of block decoding state, with no behavior of its own.
 */
public final class VorbisBlockState {

   public VorbisInfo info;
   public int pcmOffset;
   public int pcmFill;
   public CodebookDecoder[] blocks;
   public CodebookDecoder currentBlock;
   public int[][] channelPcm;
   public int sampleCount;
   public int[][] channelIndexes;
}
