package audio.stream;

/**
 * Represents a comment header.
 *
 */
public final class CommentHeader {

	/** Vendor name */   
	public byte[] vendor;

	/** Number of comments */
	public int commentCount;

	/** Array of comments */
	public byte[][] comments;

	/** Array of comment lengths */
	public int[] commentLengths;

	public final void clear() {
		this.comments = null;
		this.commentCount = 0;
		this.vendor = null;
	}

	/**
	 * Returns 0 on success and -1 on a bad header, after which the fields are cleared. No length
	 * may exceed the bytes left, and the header must end with a set bit.
	 */
	public final int parse(Output output) {
		int length;
		if ((length = output.readBits(32)) < 0 || length > output.limit - output.bytesConsumed) {
			reset();
			return -1;
		}

		// Each array gets one spare byte. getComment and toString drop it again with length - 1.
		vendor = new byte[length + 1];
		output.readBytes(vendor, length);

		commentCount = output.readBits(32);
		// each comment takes at least its 4-byte length; the count is zeroed first so reset does
		// not walk the last header's comments with this header's count
		if (commentCount < 0 || commentCount > (output.limit - output.bytesConsumed) / 4) {
			// Each comment needs at least its 4-byte length, so 40 bytes left allow at most 10
			// comments.
			commentCount = 0;
			reset();
			return -1;
		}

		comments = new byte[commentCount + 1][];
		commentLengths = new int[commentCount + 1];

		for (int i = 0; i < commentCount; i++) {
			int l;

			if ((l = output.readBits(32)) < 0 || l > output.limit - output.bytesConsumed) {
				reset();
				return -1;
			}

			commentLengths[i] = l;
			comments[i] = new byte[l + 1];
			output.readBytes(comments[i], l);
		}

		if (output.readBits(1) != 1) {
			reset();
			return -1;
		}

		return 0;
	}

	private void reset() {
		for (int i = 0; i < commentCount; i++)
			comments[i] = null;

		comments = null;
		commentCount = 0;
		vendor = null;
	}

	/**
	 * Returns null when i is at or past commentCount.
	 */
	public final String getComment(int i) {
		if (commentCount <= i)
			return null;
		return new String(comments[i], 0, comments[i].length - 1);
	}

	@Override
	public final String toString() {
		String text;

		text = "Vendor: " + new String(vendor, 0, vendor.length - 1);

		for (int i = 0; i < commentCount; i++)
			text += "\nComment: " + new String(comments[i], 0, comments[i].length - 1);

		text += "\n";

		return text;
	}
}
