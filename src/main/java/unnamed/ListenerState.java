package unnamed;

/**
 * A future's listener list; TOMBSTONE marks a list that has been taken for running.
 */
public final class ListenerState {
    public static final ListenerState TOMBSTONE = new ListenerState();
}
