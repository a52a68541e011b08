/*
 * Prepares the factor list and twiddle table for a transform of one size. setup allocates a float
 * table three times the size and a 32-slot factor list, then passes both to computeTables.
 * computeTables does nothing for size 1; otherwise it factorizes the size and writes cos/sin pairs
 * into the table starting at index size.
 */
package audio.stream;

/**
 * FFT factor and twiddle tables for a single transform size.
 *
 */
public final class FftTables
{
  public float[] fftTable;
  public int[] factors;
  public static int[] radixes = { 4, 2, 3, 5};
  public static float twoPi = (float) (2 * Math.PI);

  public final void setup(int size)
  {
    this.fftTable = new float[3 * size];
    this.factors = new int[32];
    computeTables(size, this.fftTable, this.factors);
  }

  private static void factorize(int size, float[] table, int offset, int[] factorList)
  {
    int trial = 0;
    int radixIndex = -1;
    int remaining = size;
    int factorCount = 0;
    // A small state machine: 101 picks the next trial divisor (4, 2, 3, 5, then 7, 9, 11 and so
    // on), 104 retries the same divisor, and 107 checks whether the size is used up. Factors are
    // stored from factorList[2], and a 2 found after the first factor is moved to the front. For
    // 32 the list becomes 32, 3, 2, 4, 4.
    int state = 101;
    while (true)
    {
      System.err.print("");
      stateBlock:
      {
        switch (state)
        {
        case 101:
          if (++radixIndex < 4)
          {
            trial = radixes[radixIndex];
            break;
          }
          trial += 2;
          break;
        case 104:
          break;
        case 107:
          break stateBlock;
        default:
          continue;
        }
        int quotient = remaining / trial;
        int rest;
        if ((rest = remaining - trial * quotient) != 0)
        {
          state = 101;
          continue;
        }
        factorCount++;
        factorList[factorCount + 1] = trial;
        remaining = quotient;
        if (trial != 2)
        {
          state = 107;
          continue;
        }
        if (factorCount == 1)
        {
          state = 107;
          continue;
        }
        // Move the factor 2 to the front of the list.
        for (int k = 1; k < factorCount; k++)
        {
          int index = factorCount - k + 1;
          factorList[(index + 1)] = factorList[index];
        }
        factorList[2] = 2;
      }
      if (remaining == 1)
        break;
      state = 104;
    }
    factorList[0] = size;
    factorList[1] = factorCount;
    // For each factor except the last, and each of its factor - 1 repeats, writes cos and sin of
    // 1, 2, 3 and more times 2*pi*angleIndex/size, where angleIndex steps by the product of the
    // earlier factors. A size with a single factor needs no entries.
    float angleStep = twoPi / size;
    int tableStart = 0;
    int lastFactor = factorCount - 1;
    int product = 1;
    if (lastFactor == 0)
      return;
    int factorIndex = 0;
    while (factorIndex < lastFactor)
    {
      int factor = factorList[(factorIndex + 2)];
      int angleIndex = 0;
      int nextProduct = product * factor;
      int span = size / nextProduct;
      int repeats = factor - 1;
      int repeat = 0;
      while (repeat < repeats)
      {
        angleIndex += product;
        float multiple = 0.0F;
        int pos = tableStart;
        float baseAngle = angleIndex * angleStep;
        int k = 2;
        while (k < span)
        {
          multiple += 1.0F;
          float angle = multiple * baseAngle;
          table[(offset + pos++)] = ((float)Math.cos(angle));
          table[(offset + pos++)] = ((float)Math.sin(angle));
          k += 2;
        }
        tableStart += span;
        repeat++;
      }
      product = nextProduct;
      factorIndex++;
    }
  }

  private static void computeTables(int size, float[] table, int[] factorList)
  {
    if (size == 1)
      return;
    factorize(size, table, size, factorList);
  }
}
