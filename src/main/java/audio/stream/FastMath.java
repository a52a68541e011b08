package audio.stream;

/**
 * The functions the floor 0 curve needs.
 */
public final class FastMath {

    public static float cos(float x) {
        return (float) Math.cos(x);
    }

    /** 1/sqrt(x). */
    public static float invSqrt(float x) {
        return (float) (1.0 / Math.sqrt(x));
    }

    /** 1/sqrt(2^e). */
    public static float invSqrtExp(int e) {
        // For example e = 4 gives 2^-2 = 0.25.
        return (float) Math.pow(2.0, -0.5 * e);
    }

    /** The linear gain of a level in dB. */
    public static float fromDecibels(float db) {
        // 0.11512925 is ln(10)/20, so this is 10^(db/20); for example 20 dB gives 10.
        return (float) Math.exp(0.11512925 * db);
    }
}
