package unnamed;

/**
 * A read-only list of the first size elements of array.
 */
public final class RegularReadOnlyList extends ReadOnlyList {
    public static final RegularReadOnlyList EMPTY = new RegularReadOnlyList(new Object[0], 0);
    public final transient Object[] array;
    public final transient int size;

    public RegularReadOnlyList(Object[] array, int size) {
        this.array = array;
        this.size = size;
    }

    @Override
    public final Object get(int i) {
        Checks.checkElementIndex(i, this.size);
        return this.array[i];
    }

    @Override
    public final int size() {
        return this.size;
    }

    @Override
    public final Object[] internalArray() {
        return this.array;
    }

    @Override
    public final int internalArrayStart() {
        return 0;
    }

    @Override
    public final int internalArrayEnd() {
        return this.size;
    }
}
