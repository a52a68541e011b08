package audio.stream;

public final class Floor1 extends Filter
{
  public final Object readSetup(Input input, Output bits)
  {
    CodebookSet codebookSet = new CodebookSet();
    codebookSet.partitions = bits.readBits(8);
    codebookSet.blockSize = bits.readBits(16);
    codebookSet.pcmLength = bits.readBits(16);
    codebookSet.amplitudeBits = bits.readBits(6);
    codebookSet.amplitudeDb = bits.readBits(8);
    codebookSet.classCount = bits.readBits(4) + 1;
    if ((codebookSet.partitions >= 1) && (codebookSet.blockSize >= 1) && (codebookSet.pcmLength >= 1) && (codebookSet.classCount >= 1))
    {
      for (int i = 0; i < codebookSet.classCount; i++)
      {
        codebookSet.classes[i] = bits.readBits(8);
        // Every class must name an existing codebook.
        if ((codebookSet.classes[i] < 0) || (codebookSet.classes[i] >= input.codebookCount))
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
    vorbisSetup.bitrate = ((CodebookSet)setup).partitions;
    vorbisSetup.rate = (input.blockSizes[session.blockFlag] / 2);
    vorbisSetup.channels = ((CodebookSet)setup).pcmLength;
    vorbisSetup.codec = ((CodebookSet)setup);
    vorbisSetup.pcmState.skipSamples(vorbisSetup.channels, vorbisSetup.bitrate);
    float barkMax = barkScale((float)(((CodebookSet)setup).blockSize / 2.0D));
    float scale = vorbisSetup.channels / barkMax;
    vorbisSetup.bands = new int[vorbisSetup.rate];
    int i = 0;
    while (i < vorbisSetup.rate)
    {
      float bark = barkScale((float)(((CodebookSet)setup).blockSize / 2.0D / vorbisSetup.rate * i));
      int band = (int)Math.floor(scale * bark);
      if (band >= vorbisSetup.channels)
        band = vorbisSetup.channels;
      vorbisSetup.bands[i] = band;
      i++;
    }
    return vorbisSetup;
  }

  private static float barkScale(float frequency)
  {
    return (float)(13.1D * Math.atan(0.00074D * frequency) + 2.24D * Math.atan(1.85E-008D * (frequency * frequency)) + 0.0001D * frequency);
  }

  public final Object decodeCurve(Bitstream bitstream, Object vorbisSetupObject, Object previous)
  {
    VorbisSetup vorbisSetup = (VorbisSetup)vorbisSetupObject;
    CodebookSet codebookSet = vorbisSetup.codec;
    float[] curve = null;
    if ((previous instanceof float[]))
      curve = (float[])previous;
    int amplitude = bitstream.bitBuffer.readBits(codebookSet.amplitudeBits);
    if (amplitude > 0)
    {
      float scaledAmplitude = (float)amplitude / ((1 << codebookSet.amplitudeBits) - 1) * codebookSet.amplitudeDb;
      int classIndex = bitstream.bitBuffer.readBits(ilog(codebookSet.classCount));
      if ((classIndex != -1) && (classIndex < codebookSet.classCount))
      {
        CodebookDecoder codebook = bitstream.info.codebooks[codebookSet.classes[classIndex]];
        float last = 0.0F;
        if ((curve != null) && (curve.length >= vorbisSetup.bitrate + 1))
        {
          for (int n = 0; n < curve.length; n++)
            curve[n] = 0.0F;
        }
        else
        {
          curve = new float[vorbisSetup.bitrate + 1];
        }
        for (int pos = 0; pos < vorbisSetup.bitrate; pos += codebook.dimensions)
        {
          if (codebook.decodeSet(curve, pos, bitstream.bitBuffer, codebook.dimensions) == -1)
            return null;
        }
        // Each vector is relative to the last value of the previous one.
        int n = 0;
        while (n < vorbisSetup.bitrate)
        {
          for (int k = 0; k < codebook.dimensions; k++)
          {
            curve[n] += last;
            n++;
          }
          last = curve[(n - 1)];
        }
        curve[vorbisSetup.bitrate] = scaledAmplitude;
        return curve;
      }
    }
    return null;
  }

  public final int applyCurve(Bitstream bitstream, Object vorbisSetupObject, Object curveObject, float[] output)
  {
    VorbisSetup vorbisSetup = (VorbisSetup)vorbisSetupObject;
    CodebookSet codebookSet = vorbisSetup.codec;
    if (curveObject != null)
    {
      float[] curve = (float[])curveObject;
      EqualizerFilter.applyEqualizer(output, vorbisSetup.bands, vorbisSetup.rate, vorbisSetup.channels, curve, vorbisSetup.bitrate, curve[vorbisSetup.bitrate], codebookSet.amplitudeDb);
      return 1;
    }
    for (int i = 0; i < vorbisSetup.rate; i++)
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
