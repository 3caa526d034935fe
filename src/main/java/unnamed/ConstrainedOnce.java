/*
 * Guards a Sequence with an atomic reference that is cleared on first use, so one iterator() call
 * succeeds and every later one throws.
 */
package unnamed;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Hands out the wrapped sequence's iterator once; a second iterator() call throws.
 */
public final class ConstrainedOnce implements Sequence {
    public final AtomicReference<Sequence> sequenceRef;

    public ConstrainedOnce(Sequence sequence) {
        this.sequenceRef = new AtomicReference<>(sequence);
    }

    @Override
    public final Iterator iterator() {
        // getAndSet makes the take atomic: of several concurrent callers, exactly one sees the
        // sequence.
        Sequence sequence = this.sequenceRef.getAndSet(null);
        if (sequence == null) {
            throw new IllegalStateException("This sequence can be consumed only once.");
        }
        return sequence.iterator();
    }
}
