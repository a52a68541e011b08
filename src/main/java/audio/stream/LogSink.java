/*
 * First-in, first-out message log holding at most 101 entries; pop returns the oldest, or an empty
 * string when none remain.
 */
package audio.stream;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class LogSink {

    public final synchronized void push(String message) {
        if(this.history.size() > 100) {
            this.history.remove(0);
        }

        this.history.add(message);
    }

    public final synchronized String pop() {
        return !this.history.isEmpty()?(String)this.history.remove(0):"";
    }

    private List history = Collections.synchronizedList(new ArrayList());
}
