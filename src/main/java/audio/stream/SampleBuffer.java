/*
 * init sets up the FftTables for twice the given size, so 256 gives 512.
 */
package audio.stream;

public final class SampleBuffer {
    public FftTables buffer = new FftTables();

    public final void init(int size, int n) {
        buffer.setup(size * 2);
    }
}
