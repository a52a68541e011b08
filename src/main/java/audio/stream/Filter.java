package audio.stream;

/**
 * Defines the API for all floor types.
 */
public abstract class Filter {

	/**
	 * Known floor types, in the order 0, 1.
	 */
    public static Filter[] types = { new Floor1(), new FloorFilter() };
	
    public abstract Object readSetup(Input input, Output bitstream);
	
	/**
	 * The setup argument is the object this same subclass returned from readSetup.
	 */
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
