package audio.stream;

/**
 * Defines the API for all codecs.
 */
public abstract class Filter {

	/**
	 * Known codecs.
	 */
    public static Filter[] codecs = { new Floor1(), new FloorFilter() };
	
    public abstract Object readSetup(Input input, Output bitstream);
	
	public abstract Object unpack(Reader reader, Session session, Object setup);
	
	/**
	 * Decode curve.
	 */
	public abstract Object decodeCurve(Bitstream bitstream, Object vorbisSetup, Object obj);
	
	/**
	 * Apply filter.
	 */
	public abstract int applyCurve(Bitstream bitstream, Object vorbisSetup, Object obj, float[] floats);
}
