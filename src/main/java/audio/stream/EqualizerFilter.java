package audio.stream;

public final class EqualizerFilter {

    /**
     * Scales each entry of bufs by a gain worked out from its pos value; runs of equal pos share
     * one gain.
     */
    public static void applyEqualizer(float[] bufs, int[] pos, int length, int fftLen, float[] freq, int n, float preOut, float set0dB) {
        float fsOut = 3.1415927f / ((float) fftLen);
        for (int i = 0; i < n; i++) {
            // Works in place: freq holds cosines after this call.
            freq[i] = FastMath.cos(freq[i]);
        }
        int nr = (n / 2) * 2;
        int idx = 0;
        while (idx < length) {
            int posi = pos[idx];
            float p8 = 0.70710677f;
            float q8 = 0.70710677f;
            float y = FastMath.cos(((float) posi) * fsOut);
            for (int j = 0; j < nr; j += 2) {
                q8 *= freq[j] - y;
                p8 *= freq[j + 1] - y;
            }
            float p;
            float q;
            if ((n & 1) != 0) {
                float qOdd = q8 * (freq[n - 1] - y);
                q = qOdd * qOdd;
                p = p8 * (p8 * (1.0f - (y * y)));
            } else {
                q = q8 * (q8 * (1.0f + y));
                p = p8 * (p8 * (1.0f - y));
            }
            float E = p + q;
            int s = Float.floatToIntBits(E);
            int magnitude = s & Integer.MAX_VALUE;
            int mod = 0;
            // Split E into a mantissa in [0.5, 1) and a binary exponent, scaling denormals up first.
            if (magnitude < 2139095040 && magnitude != 0) {
                if (magnitude < 8388608) {
                    // Denormals are multiplied by 2^25 first, and the exponent is corrected by
                    // -25.
                    s = Float.floatToIntBits((float) (((double) E) * 3.3554432E7d));
                    magnitude = s & Integer.MAX_VALUE;
                    mod = -25;
                }
                mod += (magnitude >>> 23) - 126;
                E = Float.intBitsToFloat((s & -2139095041) | 1056964608);
            }
            float F = FastMath.invSqrt(E);
            float F2 = FastMath.invSqrtExp(mod + n);
            float gainElement = (preOut * F) * F2;
            float c2 = FastMath.fromDecibels(gainElement - set0dB);
            do {
                bufs[idx] = bufs[idx] * c2;
                idx++;
            } while (idx < length && pos[idx] == posi);
        }
    }
}
