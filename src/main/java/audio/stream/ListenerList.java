/*
 * Passes each StreamListener event to every registered listener in the order they were added. The
 * list is itself a StreamListener, so it can stand in for a single listener. Listeners may remove
 * themselves during a dispatch without the next one being skipped.
 */
package audio.stream;

import java.util.ArrayList;

public final class ListenerList implements StreamListener {
    private ArrayList listeners = new ArrayList();

    // each dispatch steps back when a listener removed itself during the call
    public final void onError(Producer p, Throwable t) {
        StreamListener l;
        for (int i = 0; i < listeners.size(); i++) {
            l = (StreamListener) listeners.get(i);
            l.onError(p, t);
            // For example, with listeners [a, b, c], if b removes itself at index 1, the index
            // drops to 0 and the increment brings the loop back to index 1, which now holds c.
            if (!listeners.contains(l)) {
                i--;
            }
        }
    }

    public final void onEnd(Producer p) {
        StreamListener l;
        for (int i = 0; i < listeners.size(); i++) {
            l = (StreamListener) listeners.get(i);
            l.onEnd(p);
            if (!listeners.contains(l)) {
                i--;
            }
        }
    }

    public final void onChunk(Producer p, DataChunk c) {
        StreamListener l;
        for (int i = 0; i < listeners.size(); i++) {
            l = (StreamListener) listeners.get(i);
            l.onChunk(p, c);
            if (!listeners.contains(l)) {
                i--;
            }
        }
    }

    public final void onStart(Producer p) {
        StreamListener l;
        for (int i = 0; i < listeners.size(); i++) {
            l = (StreamListener) listeners.get(i);
            l.onStart(p);
            if (!listeners.contains(l)) {
                i--;
            }
        }
    }

    public final void onPause(Producer p) {
        StreamListener l;
        for (int i = 0; i < listeners.size(); i++) {
            l = (StreamListener) listeners.get(i);
            l.onPause(p);
            if (!listeners.contains(l)) {
                i--;
            }
        }
    }

    /**
     * Duplicates are allowed, and a listener added twice gets each event twice.
     */
    public final void addListener(StreamListener l) {
        listeners.add(l);
    }

    public final boolean removeListener(StreamListener l) {
        // Removes the first matching entry and reports whether one was found.
        return listeners.remove(l);
    }

    public final void removeAll() {
        listeners.clear();
    }
}
