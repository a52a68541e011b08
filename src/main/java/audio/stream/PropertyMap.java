/*
 * Holds one public Hashtable with no further behaviour; each CacheRegistry creates its own.
 */
package audio.stream;

import java.util.Hashtable;

public final class PropertyMap {
    public Hashtable map = new Hashtable();
}
