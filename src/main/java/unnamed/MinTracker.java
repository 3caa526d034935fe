package unnamed;

public final class MinTracker {
    public ObservedState lowest;
    public StateObserver delegate;

    // Holds the lower of the current and target state while the observer is notified.
    public final void track(SessionProvider owner, StateEvent event) {
        ObservedState newState = event.getTargetState();
        this.lowest = newState.compareTo(this.lowest) < 0 ? newState : this.lowest;
        this.delegate.onStateChanged(owner, event);
        // Once the observer returns, the target state replaces the lower one; if it throws, the
        // lower one stays.
        this.lowest = newState;
    }
}
