/*
 * Bidirectional iterator over a ReadOnlyList whose size is captured at construction. The cursor
 * sits between elements: next reads at the cursor and then advances, while previous steps back and
 * then reads.
 */
package unnamed;

import java.util.Iterator;
import java.util.ListIterator;
import java.util.NoSuchElementException;

/**
 * A read-only cursor over a ReadOnlyList, where every mutator throws
 * UnsupportedOperationException.
 */
public final class ListViewIterator implements ListIterator, Iterator {
    public int cursor;
    public final ReadOnlyList list;
    /**
     * Captured once, so hasNext and the bounds checks use the size from construction time, not the
     * list's current size.
     */
    public final int size;

    public ListViewIterator(ReadOnlyList immutableList, int i) {
        int size = immutableList.size();
        // Valid start positions run from 0 to size inclusive, where size means positioned after
        // the last element; for example, a list of size 3 allows 0 through 3.
        if (i >= 0 && i <= size) {
            this.size = size;
            this.cursor = i;
            this.list = immutableList;
            return;
        }
        throw new IndexOutOfBoundsException(Checks.positionIndexMessage(i, size, "index"));
    }

    public final Object elementAt(int i) {
        return this.list.get(i);
    }

    @Override // java.util.ListIterator
    public final void add(Object obj) {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return this.cursor < this.size;
    }

    @Override // java.util.ListIterator
    public final boolean hasPrevious() {
        return this.cursor > 0;
    }

    @Override // java.util.Iterator
    public final Object next() {
        if (!hasNext()) {
            throw new NoSuchElementException();
        }
        int i = this.cursor;
        this.cursor = i + 1;
        // Returns the element at the old cursor; starting at cursor 0 on a three-element list,
        // next returns index 0 and leaves the cursor at 1.
        return elementAt(i);
    }

    @Override // java.util.ListIterator
    public final int nextIndex() {
        return this.cursor;
    }

    @Override // java.util.ListIterator
    public final Object previous() {
        if (!hasPrevious()) {
            throw new NoSuchElementException();
        }
        int i = this.cursor - 1;
        this.cursor = i;
        // Mirrors next: from cursor 1, previous moves to 0 and returns element 0, so alternating
        // next and previous returns the same element.
        return elementAt(i);
    }

    @Override // java.util.ListIterator
    public final int previousIndex() {
        // Returns -1 at the start of the list.
        return this.cursor - 1;
    }

    @Override // java.util.ListIterator, java.util.Iterator
    public final void remove() {
        throw new UnsupportedOperationException();
    }

    @Override // java.util.ListIterator
    public final void set(Object obj) {
        throw new UnsupportedOperationException();
    }
}
