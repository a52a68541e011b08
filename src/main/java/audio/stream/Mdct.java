/*
 * Computes an inverse MDCT from precomputed tables: initTables must run first, filling three trig
 * sections and a bit-reverse table. inverse pre-rotates size/2 input coefficients into scratch,
 * runs fftStages, then post-rotates into size output samples. The scratch buffers are shared
 * fields, so inverse is synchronized.
 */
package audio.stream;

/**
 * The inverse MDCT transform.
 */
public final class Mdct {

  /**
   * trig lookup table.
   */
  public float[] trigTable;

  /**
   * bit reverse table.
   */
  public int[] bitReverse;
  /**
   * Input holds size/2 coefficients; output receives size samples.
   */
  public int size;

  public float[] bufferA = new float[1024];
  public float[] bufferB = new float[1024];
  public int log2Size;

  /**
   * build lookups, trig and bit reverse.
   * @param size the total number of table items.
   */
  public final void initTables(final int size) {
    bitReverse = new int[size / 4];
    trigTable = new float[size + size / 4];
    log2Size = (int) Math.rint(Math.log(size) / Math.log(2.0));

    this.size = size;

    final int aIndex = size / 2;
    final int aIndex1 = aIndex + 1;
    final int bIndex = aIndex + size / 2;
    final int bIndex1 = bIndex + 1;
    // Section one (0 to size/2-1): cos and -sin of 4πi/size; section two (from size/2): cos and
    // sin of π(2i+1)/(2·size).
    for (int i = 0; i < size / 4; i++) {
      trigTable[i * 2] = (float) Math.cos(Math.PI / size * (4 * i));
      trigTable[1 + i * 2] = (float) -Math.sin(Math.PI / size * (4 * i));
      trigTable[aIndex + i * 2] = (float) Math.cos(Math.PI / (2 * size) * (2 * i + 1));
      trigTable[aIndex1 + i * 2] = (float) Math.sin(Math.PI / (2 * size) * (2 * i + 1));
    }
    // Section three, from index size, feeds the final recombination in fftStages.
    for (int i = 0; i < size / 8; i++) {
      trigTable[bIndex + i * 2] = (float) Math.cos(Math.PI / size * (4 * i + 2));
      trigTable[bIndex1 + i * 2] = (float) -Math.sin(Math.PI / size * (4 * i + 2));
    }

    final int mask = (1 << (log2Size - 1)) - 1;
    final int msb = 1 << (log2Size - 2);
    // acc is i reversed over log2Size-2 bits, stored after its complement under a log2Size-1 bit
    // mask; size 64, i=1 gives 15 and 16.
    for (int i = 0; i < size / 8; i++) {
      int acc = 0;
      for (int j = 0; msb >>> j != 0; j++) {
        if (((msb >>> j) & i) != 0) {
          acc |= 1 << j;
        }
      }
      bitReverse[i * 2] = ((~acc) & mask);
      bitReverse[i * 2 + 1] = acc;
    }
  }

  /**
   * the MDCT inverse transform.
   * @param vector the input vector
   * @param points the output vector
   */
  public final synchronized void inverse(final float[] vector, final float[] points) {
    if (bufferA.length < size / 2) {
      bufferA = new float[size / 2];
    }
    if (bufferB.length < size / 2) {
      bufferB = new float[size / 2];
    }
    final float tA[] = bufferA;
    final float tB[] = bufferB;

    final int size_2 = size >>> 1;
    final int size_4 = size >>> 2;
    final int size_8 = size >>> 3;

    int iX = 1;
    int R = 0;
    int j = size_2;

    // j walks section one from size/2 down to 0 across both loops.
    for (int n = 0; n < size_8; n++) {
      j -= 2;
      tA[R++] = -vector[iX + 2] * trigTable[j + 1] - vector[iX + 0] * trigTable[j + 0];
      tA[R++] = vector[iX + 0] * trigTable[j + 1] - vector[iX + 2] * trigTable[j + 0];
      iX += 4;
    }
    iX = size_2 - 4;
    for (int n = 0; n < size_8; n++) {
      j -= 2;
      tA[R++] = vector[iX + 0] * trigTable[j + 1] + vector[iX + 2] * trigTable[j];
      tA[R++] = vector[iX + 0] * trigTable[j + 0] - vector[iX + 2] * trigTable[j + 1];
      iX -= 4;
    }

    // Stages swap buffers, so only the returned array holds the result.
    final float[] fftRA = fftStages(tA, tB, size, size_2, size_4, size_8);

    int fftIndex = 0;
    int trigIndex = size_2;
    int sA = size_4;
    int oX1 = size_4 - 1;
    int oX2 = size_4 + size_2;
    int oX3 = oX2 - 1;
    float fftR, fftI;

    // Fills indices size/4 to size/2-1 with -fftR, size/4-1 down to 0 with fftR, and both 3·size/4
    // upward and 3·size/4-1 downward with fftI.
    for (j = 0; j < size_4; j++) {
      fftR = fftRA[fftIndex] * trigTable[trigIndex + 1]
          - fftRA[fftIndex + 1] * trigTable[trigIndex + 0];
      fftI = -(fftRA[fftIndex] * trigTable[trigIndex + 0]
          + fftRA[fftIndex + 1] * trigTable[trigIndex + 1]);

      points[sA] = -fftR;
      points[oX1] = fftR;
      points[oX2] = fftI;
      points[oX3] = fftI;

      sA++;
      oX1--;
      oX2++;
      oX3--;

      fftIndex += 2;
      trigIndex += 2;
    }
  }

  /**
   * Butterfly stages and bit-reversed recombination; returns the array holding the result.
   */
  private float[] fftStages(final float[] irX,
                            final float[] irA,
                            final int N,
                            final int n2,
                            final int n4,
                            final int n8) {

    float[] rX = irX;
    float[] rA = irA;
    float[] temp;

    // Quarter sums go to rA[n4..n2-1]; differences, rotated by section-one pairs stepping down
    // from n2, go to rA[0..n4-1]. i advances twice per pass.
    int r00 = n4;
    int r0 = 0;
    final int r01 = n4;
    int trigIndex = n2;

    for (int i = 0; i < n4; i++) {
      final float r_t1 = rX[r00] - rX[r0];
      rA[r01 + i] = rX[r00++] + rX[r0++];
      final float r_t2 = rX[r00] - rX[r0];
      trigIndex -= 4;
      rA[i++] = r_t1 * trigTable[trigIndex + 0]
          + r_t2 * trigTable[trigIndex + 1];
      rA[i] = r_t2 * trigTable[trigIndex + 0]
          - r_t1 * trigTable[trigIndex + 1];
      rA[r01 + i] = rX[r00++] + rX[r0++];
    }

    // log2Size-3 stages, each writing rX from rA and swapping, so rA holds the latest stage.
    for (int i = 0; i < (log2Size - 3); i++) {
      int k = N >>> (i + 2);
      final int k2 = 1 << (i + 3);
      int w = n2 - 2;
      int A = 0;
      for (int r = 0; r < (k >>> 2); r++) {
        int I1 = w;
        int I2 = w - (k >> 1);
        final float AEv = trigTable[A];
        final float AOv = trigTable[A + 1];
        w -= 2;
        // Raised so that after the inner I1++ and I2++, subtracting k steps back by the original
        // stride; k-- restores it.
        k++;
        for (int s = 0; s < (2 << i); s++) {
          final float wB = rA[I1] - rA[I2];
          rX[I1] = rA[I1] + rA[I2];
          I1++;
          I2++;
          final float wA = rA[I1] - rA[I2];
          rX[I1] = rA[I1] + rA[I2];
          rX[I2] = wA * AEv - wB * AOv;
          rX[I2 - 1] = wB * AEv + wA * AOv;
          I1 -= k;
          I2 -= k;
        }
        k--;
        A += k2;
      }
      temp = rA;
      rA = rX;
      rX = temp;
    }

    // Halved recombination of bit-reversed pairs fills rX from both ends.
    trigIndex = N;
    int brIndex = 0;
    int outLo = 0;
    int outHi = n2 - 1;
    for (int i = 0; i < n8; i++) {
      final int br0 = bitReverse[brIndex++];
      final int br1 = bitReverse[brIndex++];
      final float wA = rA[br0] - rA[br1 + 1];
      final float wB = rA[br0 - 1] + rA[br1];
      final float wC = rA[br0] + rA[br1 + 1];
      final float wD = rA[br0 - 1] - rA[br1];

      final float wACE = wA * trigTable[trigIndex];
      final float wBCE = wB * trigTable[trigIndex++];
      final float wACO = wA * trigTable[trigIndex];
      final float wBCO = wB * trigTable[trigIndex++];

      rX[outLo++] = (wC + wACO + wBCE) * 0.5f;
      rX[outHi--] = (-wD + wBCO - wACE) * 0.5f;
      rX[outLo++] = (wD + wBCO - wACE) * 0.5f;
      rX[outHi--] = (wC - wACO - wBCE) * 0.5f;
    }
    return rX;
  }
}
