package unnamed;

/**
 * Lock-based AtomicHelper: each compare-and-set runs under the FutureState monitor, so it is
 * atomic only against writers that lock the same object.
 */
public final class SynchronizedHelper extends AtomicHelper {
    @Override // unnamed.AtomicHelper
    public final void setNext(Waiter waiter, Waiter next) {
        // Plain write without locking, unlike the compare-and-set methods.
        waiter.next = next;
    }

    @Override // unnamed.AtomicHelper
    public final void setThread(Waiter waiter, Thread newValue) {
        waiter.thread = newValue;
    }

    // Replaces the expected listeners with the tombstone marker.
    @Override // unnamed.AtomicHelper
    public final boolean casListener(FutureState futureState, ListenerState listenerState) {
        // The new value is always TOMBSTONE; the argument is only the expected value.
        ListenerState tombstone = ListenerState.TOMBSTONE;
        synchronized (futureState) {
            // Compares by identity, not equals, as do all compare-and-set methods here.
            if (futureState.listeners != listenerState) {
                return false;
            }
            futureState.listeners = tombstone;
            return true;
        }
    }

    @Override // unnamed.AtomicHelper
    public final boolean casValue(FutureState futureState, Object expect, Object update) {
        synchronized (futureState) {
            if (futureState.value != expect) {
                return false;
            }
            futureState.value = update;
            return true;
        }
    }

    @Override // unnamed.AtomicHelper
    public final boolean casWaiters(FutureState futureState, Waiter expect, Waiter update) {
        synchronized (futureState) {
            if (futureState.waiters != expect) {
                return false;
            }
            futureState.waiters = update;
            return true;
        }
    }
}
