package unnamed;

/**
 * The state of a future: its value once set, its listeners and its waiting threads.
 */
public class FutureState {
    public volatile Object value;
    public volatile ListenerState listeners;
    public volatile Waiter waiters;
}
