/*
 * Base for immutable random-access lists. Subclasses supply size and get, and this class builds
 * search, equality, hashing, iteration and sublists on those two calls. Every mutator throws
 * UnsupportedOperationException. Empty lists share one iterator, and sublists either reuse this
 * list, reuse the shared empty list, or wrap a range in ImmutableSubList.
 */
package unnamed;

import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.RandomAccess;

public abstract class ReadOnlyList extends ImmutableCollectionBase implements List, RandomAccess {
    /**
     * Shared iterator over the empty list. It is handed out for every empty list, whatever
     * subclass that list is.
     */
    public static final ListViewIterator EMPTY_ITERATOR = new ListViewIterator(RegularReadOnlyList.EMPTY, 0);

    @Override // java.util.List
    public final void add(int i, Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final boolean addAll(int i, Collection collection) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Collection
    public final boolean contains(Object obj) {
        // indexOf returns -1 for null, so contains(null) is always false.
        return indexOf(obj) >= 0;
    }

    @Override
    public int copyInto(Object[] objArr) {
        int size = size();
        for (int i = 0; i < size; i++) {
            objArr[i] = get(i);
        }
        return size;
    }

    @Override // java.util.Collection, java.util.List
    public final boolean equals(Object obj) {
        if (obj != this) {
            // The other object must be a List of equal size. Sizes are compared first, so lists of
            // different lengths never reach the element loop.
            if (obj instanceof List) {
                List list = (List) obj;
                int size = size();
                if (size == list.size()) {
                    // RandomAccess lists are compared by index. Two null elements match, and a
                    // null on one side only fails.
                    if (list instanceof RandomAccess) {
                        for (int i = 0; i < size; i++) {
                            Object obj2 = get(i);
                            Object obj3 = list.get(i);
                            if (obj2 != obj3 && (obj2 == null || !obj2.equals(obj3))) {
                                return false;
                            }
                        }
                        return true;
                    }
                    // Other lists are walked with paired iterators. The do-while keeps going while
                    // elements match and returns once either side runs out.
                    ListViewIterator it = listIterator(0);
                    Iterator it2 = list.iterator();
                    Object next;
                    Object next2;
                    do {
                        if (!it.hasNext()) {
                            return !it2.hasNext();
                        }
                        if (!it2.hasNext()) {
                            return false;
                        }
                        next = it.next();
                        next2 = it2.next();
                    } while (next == next2 || next != null && next.equals(next2));
                }
            }
            return false;
        }
        return true;
    }

    @Override // java.util.List
    public ReadOnlyList subList(int i, int i2) {
        // Rejects bad bounds before any view is built. Example: on size 5, subList(0, 5) returns
        // this, subList(2, 2) returns EMPTY, and subList(1, 3) wraps offset 1 with length 2.
        Checks.checkPositionIndexes(i, i2, size());
        int i3 = i2 - i;
        if (i3 == size()) {
            return this;
        }
        if (i3 == 0) {
            return RegularReadOnlyList.EMPTY;
        }
        return new ImmutableSubList(this, i, i3);
    }

    @Override // java.util.List
    public final ListViewIterator listIterator(int i) {
        int size = size();
        if (i >= 0 && i <= size) {
            // For an empty list the only valid position is 0, which gets the shared
            // EMPTY_ITERATOR.
            return isEmpty() ? EMPTY_ITERATOR : new ListViewIterator(this, i);
        }
        // Any position below 0 or above size() is rejected with a message built from the index and
        // size.
        throw new IndexOutOfBoundsException(Checks.positionIndexMessage(i, size, "index"));
    }

    @Override // java.util.Collection, java.util.List
    public final int hashCode() {
        int size = size();
        int i = 1;
        for (int i2 = 0; i2 < size; i2++) {
            // Uses the List hash formula. Example: for [a, b], the hash is (31 + a.hashCode()) *
            // 31 + b.hashCode(). A null element would throw here.
            i = get(i2).hashCode() + (i * 31);
        }
        return i;
    }

    @Override // java.util.List
    public final int indexOf(Object obj) {
        // Null is never searched for, so -1 is returned at once.
        if (obj == null) {
            return -1;
        }
        int size = size();
        for (int i = 0; i < size; i++) {
            if (obj.equals(get(i))) {
                return i;
            }
        }
        return -1;
    }

    @Override // java.lang.Iterable, java.util.Collection, java.util.List
    public final Iterator iterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final int lastIndexOf(Object obj) {
        if (obj == null) {
            return -1;
        }
        // Scans from the end, so the highest matching index is returned.
        for (int size = size() - 1; size >= 0; size--) {
            if (obj.equals(get(size))) {
                return size;
            }
        }
        return -1;
    }

    @Override // java.util.List
    public final ListIterator listIterator() {
        return listIterator(0);
    }

    @Override // java.util.List
    public final Object remove(int i) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.List
    public final Object set(int i, Object obj) {
        throw new UnsupportedOperationException();
    }
}
