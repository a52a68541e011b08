/*
 * Callback that is handed update maps; StreamPipeline relays the ones reaching its adapter to
 * every registered listener.
 */
package audio.stream;

import java.util.Map;

public interface PipelineListener {
    void onUpdate(Map map);
}
