package unnamed;

/**
 * Lifecycle states in order, lowest first.
 */
public enum ObservedState {
    DESTROYED,
    INITIALIZED,
    CREATED,
    STARTED,
    RESUMED
}
