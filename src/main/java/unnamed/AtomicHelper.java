/*
 * Abstract plain-set and compare-and-set operations on a future's value, listeners and waiter
 * list, and on the link and thread of waiter nodes; subclasses supply the atomic mechanism.
 */
package unnamed;

/**
 * The atomic field operations of a future's state (Guava's AbstractFuture.AtomicHelper).
 */
public abstract class AtomicHelper {
    public abstract void setNext(Waiter waiter, Waiter next);

    public abstract void setThread(Waiter waiter, Thread newValue);

    public abstract boolean casListener(FutureState futureState, ListenerState expect);

    public abstract boolean casValue(FutureState futureState, Object expect, Object update);

    public abstract boolean casWaiters(FutureState futureState, Waiter expect, Waiter update);
}
