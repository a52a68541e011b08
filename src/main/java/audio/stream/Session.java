package audio.stream;

/**
 * One mode of the setup header: its block size flag and the mapping it uses.
 */
public final class Session {
    /**
     * Indexes the reader's two block sizes: 0 short, 1 long.
     */
    public int blockFlag;
    public int mapping;
}
