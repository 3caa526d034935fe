package unnamed;

import java.util.Iterator;

/**
 * A sequence over one live iterator: every iterator() call returns that same iterator.
 */
public final class IteratorWrapper implements Sequence {
    public final Iterator iterator;

    public IteratorWrapper(Iterator iterator) {
        this.iterator = iterator;
    }

    @Override
    public final Iterator iterator() {
        return this.iterator;
    }
}
