/*
 * Implements one Filter type whose curve is given by coefficients. readSetup reads the bit fields
 * into a CodebookSet, and unpack turns that into a VorbisSetup holding a map from each half-block
 * bin to a Bark-scale band. decodeCurve reads one frame's amplitude and coefficients with the
 * chosen codebook. applyCurve hands the result to EqualizerFilter.applyLspCurve, or zeroes the
 * output when no curve was decoded.
 */
package audio.stream;

public final class Floor1 extends Filter
{
  public final Object readSetup(Input input, Output bits)
  {
    CodebookSet codebookSet = new CodebookSet();
    codebookSet.order = bits.readBits(8);
    codebookSet.rate = bits.readBits(16);
    codebookSet.barkMapSize = bits.readBits(16);
    codebookSet.amplitudeBits = bits.readBits(6);
    codebookSet.amplitudeOffset = bits.readBits(8);
    codebookSet.bookCount = bits.readBits(4) + 1;
    // A setup whose order, rate or map size is below 1, or that names a book outside the input's
    // codebook count, is rejected with null.
    if ((codebookSet.order >= 1) && (codebookSet.rate >= 1) && (codebookSet.barkMapSize >= 1) && (codebookSet.bookCount >= 1))
    {
      for (int i = 0; i < codebookSet.bookCount; i++)
      {
        codebookSet.books[i] = bits.readBits(8);
        // Every class must name an existing codebook.
        if ((codebookSet.books[i] < 0) || (codebookSet.books[i] >= input.codebookCount))
          return null;
      }
      return codebookSet;
    }
    return null;
  }

  public final Object unpack(Reader reader, Session session, Object setup)
  {
    Input input = reader.input;
    VorbisSetup vorbisSetup = new VorbisSetup();
    vorbisSetup.order = ((CodebookSet)setup).order;
    vorbisSetup.halfBlockSize = (input.blockSizes[session.blockFlag] / 2);
    vorbisSetup.barkMapSize = ((CodebookSet)setup).barkMapSize;
    vorbisSetup.setup = ((CodebookSet)setup);
    vorbisSetup.lpc.init(vorbisSetup.barkMapSize, vorbisSetup.order);
    // Bin i stands for frequency i * (rate/2) / halfBlockSize. Its Bark value is scaled so that
    // the Nyquist frequency maps to barkMapSize, then floored and clamped at barkMapSize; bin 0
    // maps to band 0.
    float barkMax = barkScale((float)(((CodebookSet)setup).rate / 2.0D));
    float scale = vorbisSetup.barkMapSize / barkMax;
    vorbisSetup.linearMap = new int[vorbisSetup.halfBlockSize];
    int i = 0;
    while (i < vorbisSetup.halfBlockSize)
    {
      float bark = barkScale((float)(((CodebookSet)setup).rate / 2.0D / vorbisSetup.halfBlockSize * i));
      int band = (int)Math.floor(scale * bark);
      if (band >= vorbisSetup.barkMapSize)
        band = vorbisSetup.barkMapSize;
      vorbisSetup.linearMap[i] = band;
      i++;
    }
    return vorbisSetup;
  }

  /**
   * Approximates the Bark value of a frequency in hertz; it is 0 at 0 and rises with frequency.
   */
  private static float barkScale(float frequency)
  {
    return (float)(13.1D * Math.atan(0.00074D * frequency) + 2.24D * Math.atan(1.85E-008D * (frequency * frequency)) + 0.0001D * frequency);
  }

  public final Object decodeCurve(Bitstream bitstream, Object vorbisSetupObject, Object previous)
  {
    VorbisSetup vorbisSetup = (VorbisSetup)vorbisSetupObject;
    CodebookSet codebookSet = vorbisSetup.setup;
    float[] curve = null;
    if ((previous instanceof float[]))
      curve = (float[])previous;
    int amplitude = bitstream.bitBuffer.readBits(codebookSet.amplitudeBits);
    // A zero amplitude means there is no curve for this frame, so null is returned. Otherwise the
    // amplitude is scaled as amplitude / (2^bits - 1) * amplitudeOffset: with 6 bits, 63 gives the
    // full offset.
    if (amplitude > 0)
    {
      float scaledAmplitude = (float)amplitude / ((1 << codebookSet.amplitudeBits) - 1) * codebookSet.amplitudeOffset;
      // The class index takes ilog(bookCount) bits, so four books read 3 bits and the values 4 to
      // 7 are caught by the bound check.
      int classIndex = bitstream.bitBuffer.readBits(ilog(codebookSet.bookCount));
      if ((classIndex != -1) && (classIndex < codebookSet.bookCount))
      {
        CodebookDecoder codebook = bitstream.info.codebooks[codebookSet.books[classIndex]];
        float last = 0.0F;
        // A previous array that can hold order + 1 values is zeroed and reused instead of
        // allocating a new one.
        if ((curve != null) && (curve.length >= vorbisSetup.order + 1))
        {
          for (int n = 0; n < curve.length; n++)
            curve[n] = 0.0F;
        }
        else
        {
          curve = new float[vorbisSetup.order + 1];
        }
        for (int pos = 0; pos < vorbisSetup.order; pos += codebook.dimensions)
        {
          if (codebook.decodeSet(curve, pos, bitstream.bitBuffer, codebook.dimensions) == -1)
            return null;
        }
        // Each vector is relative to the last value of the previous one.
        int n = 0;
        // Each vector is offset by the already accumulated last value of the vector before it:
        // with dimension 2, decoded 1, 2, 3, 4 becomes 1, 2, 5, 6.
        while (n < vorbisSetup.order)
        {
          for (int k = 0; k < codebook.dimensions; k++)
          {
            curve[n] += last;
            n++;
          }
          last = curve[(n - 1)];
        }
        // The slot after the coefficients carries the scaled amplitude, which applyCurve passes
        // on.
        curve[vorbisSetup.order] = scaledAmplitude;
        return curve;
      }
    }
    return null;
  }

  public final int applyCurve(Bitstream bitstream, Object vorbisSetupObject, Object curveObject, float[] output)
  {
    VorbisSetup vorbisSetup = (VorbisSetup)vorbisSetupObject;
    CodebookSet codebookSet = vorbisSetup.setup;
    // Returns 1 when a curve was applied and 0 when the first halfBlockSize outputs were zeroed
    // instead.
    if (curveObject != null)
    {
      float[] curve = (float[])curveObject;
      EqualizerFilter.applyLspCurve(output, vorbisSetup.linearMap, vorbisSetup.halfBlockSize, vorbisSetup.barkMapSize, curve, vorbisSetup.order, curve[vorbisSetup.order], codebookSet.amplitudeOffset);
      return 1;
    }
    for (int i = 0; i < vorbisSetup.halfBlockSize; i++)
      output[i] = 0.0F;
    return 0;
  }

  private static int ilog(int value)
  {
    int bits = 0;
    while (value != 0)
    {
      bits++;
      value >>>= 1;
    }
    return bits;
  }
}
