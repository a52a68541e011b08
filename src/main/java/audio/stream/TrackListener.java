/*
 * Reacts to the end of one track's producer by moving a StreamPipeline along. With play set, it
 * switches playback to the track after index; otherwise it prefetches that track. Nothing happens
 * once the pipeline is finished.
 */
package audio.stream;

public final class TrackListener implements StreamListener {

    public final StreamPipeline pipeline;
    private boolean errored;
    private int index;
    private boolean play;

    public TrackListener(StreamPipeline pipeline, int index, boolean play) {
        this.errored = false;
        this.play = false;
        this.pipeline = pipeline;
        this.index = index;
        this.play = play;
    }

    public final void onStart(Producer contributor) {
    }

    public final void onPause(Producer contributor) {
    }

    public final void onEnd(Producer contributor) {
        if (!StreamPipeline.isStopped(pipeline)) {
            // An error reported before this end turns it into a no-op that clears the flag and
            // keeps the listener attached, so only a later end takes effect.
            if (errored) {
                errored = false;
                return;
            }
            // Detached first so a later end from this producer does not trigger the step again.
            contributor.removeListener(this);
            if (this.play) {
                StreamPipeline.playTrackOn(pipeline, index);
            } else {
                StreamPipeline.prefetchOn(pipeline, index);
            }
        }
    }

    public final void onChunk(Producer contributor, DataChunk chunk) {
    }

    public final void onError(Producer contributor, Throwable th) {
        errored = true;
    }
}
