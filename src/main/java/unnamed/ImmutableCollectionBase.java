package unnamed;

import java.util.AbstractCollection;
import java.util.Collection;

/**
 * Base of the read-only collections (Guava's ImmutableCollection): every mutator throws
 * UnsupportedOperationException. A list backed by an array exposes it through internalArray and
 * the range [internalArrayStart, internalArrayEnd); isPartialView says it uses only part of it.
 */
public abstract class ImmutableCollectionBase extends AbstractCollection {
    /**
     * Writes the elements from index 0 and returns how many were written.
     */
    public int copyInto(Object[] target) {
        int i = 0;
        for (Object obj : this) {
            target[i++] = obj;
        }
        return i;
    }

    public Object[] internalArray() {
        return null;
    }

    public int internalArrayStart() {
        throw new UnsupportedOperationException();
    }

    public int internalArrayEnd() {
        throw new UnsupportedOperationException();
    }

    public boolean isPartialView() {
        return false;
    }

    @Override
    public final boolean add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean addAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void clear() {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean remove(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean removeAll(Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override
    public final boolean retainAll(Collection collection) {
        throw new UnsupportedOperationException();
    }
}
