package unnamed;

/**
 * Told of each lifecycle change of a session's owner.
 */
public interface StateObserver {
    void onStateChanged(SessionProvider source, StateEvent event);
}
