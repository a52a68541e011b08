package audio.stream;

/**
 * Shared state for one decoding session.
 */
public final class SessionState {

    public Session session;
    public ChannelInfo stream;
    public Object[] constants;
    public Object[] temps;
    public Object[] statics;
    public MediaCodec[] codecs;
    public Filter[] filters;
    public ContainerFormat[] formats;
}
