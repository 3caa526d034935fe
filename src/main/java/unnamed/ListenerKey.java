package unnamed;

/**
 * Pairs a listener with its tag.
 */
public final class ListenerKey {
    public final Object listener;
    public final String tag;

    public ListenerKey(Object listener, String tag) {
        this.listener = listener;
        this.tag = tag;
    }
}
