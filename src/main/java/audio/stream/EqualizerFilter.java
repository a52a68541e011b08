package audio.stream;

public final class EqualizerFilter {

    /**
     * Scales each entry of output by a gain worked out from its map value; runs of equal map
     * values share one gain.
     */
    public static void applyLspCurve(float[] output, int[] map, int length, int barkMapSize, float[] lsp, int order, float amplitude, float amplitudeOffset) {
        float angleStep = (float) Math.PI / barkMapSize;
        for (int i = 0; i < order; i++) {
            // Works in place: lsp holds cosines after this call.
            lsp[i] = FastMath.cos(lsp[i]);
        }
        int nr = (order / 2) * 2;
        int idx = 0;
        while (idx < length) {
            int posi = map[idx];
            float p8 = 0.70710677f;
            float q8 = 0.70710677f;
            float y = FastMath.cos(posi * angleStep);
            for (int j = 0; j < nr; j += 2) {
                q8 *= lsp[j] - y;
                p8 *= lsp[j + 1] - y;
            }
            float p;
            float q;
            if ((order & 1) != 0) {
                float qOdd = q8 * (lsp[order - 1] - y);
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
                    s = Float.floatToIntBits((float) (E * 3.3554432E7d));
                    magnitude = s & Integer.MAX_VALUE;
                    mod = -25;
                }
                mod += (magnitude >>> 23) - 126;
                E = Float.intBitsToFloat((s & -2139095041) | 1056964608);
            }
            float F = FastMath.invSqrt(E);
            float F2 = FastMath.invSqrtExp(mod + order);
            float gainElement = (amplitude * F) * F2;
            float c2 = FastMath.fromDecibels(gainElement - amplitudeOffset);
            do {
                output[idx] = output[idx] * c2;
                idx++;
            } while (idx < length && map[idx] == posi);
        }
    }
}
