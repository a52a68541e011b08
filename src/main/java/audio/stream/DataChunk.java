/*
 * Input piece that Decoder copies out with read, sized and timestamped.
 */
package audio.stream;

public interface DataChunk {

    int read(byte[] data, int start, int offset, int length);

    int size();

    long getTimestamp();

    boolean equals(Object other);
}
