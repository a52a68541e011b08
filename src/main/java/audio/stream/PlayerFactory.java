/*
 * Creates a Player from the options and Decoder through its constructor.
 */
package audio.stream;

public final class PlayerFactory {

    public static Player create(Context options, Decoder decoder) {
        return new Player(options, decoder);
    }
}
