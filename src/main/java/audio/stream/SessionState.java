/*
 * Plain holder grouping a mode, its channel mapping, per-part state arrays and the codec, floor
 * and residue objects.
 */
package audio.stream;

/**
 * Shared state for one decoding mode.
 */
public final class SessionState {

    public Session mode;
    public ChannelInfo mapping;
    public Object[] constants;
    public Object[] floorStates;
    public Object[] residueStates;
    public MediaCodec[] codecs;
    public Filter[] floors;
    public ContainerFormat[] residues;
}
