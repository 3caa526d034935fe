/*
 * Read-only window onto another ReadOnlyList that shares the parent's backing array. Each index is
 * mapped by adding the offset g, and h is the window's length.
 */
package unnamed;

public final class ImmutableSubList extends ReadOnlyList {
    public final ReadOnlyList i;
    public final transient int g;
    public final transient int h;

    public ImmutableSubList(ReadOnlyList list, int g, int h) {
        this.i = list;
        this.g = g;
        this.h = h;
    }

    @Override
    public final int internalArrayStart() {
        return this.i.internalArrayStart() + this.g;
    }

    @Override
    public final Object[] internalArray() {
        return this.i.internalArray();
    }

    @Override
    public final boolean isPartialView() {
        return true;
    }

    @Override
    public final int internalArrayEnd() {
        // This is internalArrayStart() plus h, so the difference of the two always equals size().
        return this.i.internalArrayStart() + this.g + this.h;
    }

    @Override
    public final ReadOnlyList subList(int fromIndex, int toIndex) {
        // Bounds are checked against h and then shifted by g, so the new list comes straight from
        // the parent instead of nesting views; for example, with g=2, subList(1,3) asks the parent
        // for 3..5.
        Checks.checkPositionIndexes(fromIndex, toIndex, this.h);
        int offset = this.g;
        return this.i.subList(fromIndex + offset, toIndex + offset);
    }

    @Override
    public final Object get(int index) {
        Checks.checkElementIndex(index, this.h);
        return this.i.get(index + this.g);
    }

    @Override
    public final int size() {
        return this.h;
    }
}
