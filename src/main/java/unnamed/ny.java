package unnamed;

/**
 * A view of h elements of i, starting at offset g; with g=2, get(0) reads i.get(2).
 */
public final class ny extends oy {
    public final oy i;
    public final transient int g;
    public final transient int h;

    public ny(oy list, int g, int h) {
        this.i = list;
        this.g = g;
        this.h = h;
    }

    @Override
    public final int b() {
        return this.i.b() + this.g;
    }

    @Override
    public final Object[] a() {
        return this.i.a();
    }

    @Override
    public final boolean d() {
        return true;
    }

    @Override
    public final int c() {
        // This is b() plus h, so c() minus b() always equals size().
        return this.i.b() + this.g + this.h;
    }

    @Override
    public final oy subList(int fromIndex, int toIndex) {
        Checks.checkPositionIndexes(fromIndex, toIndex, this.h);
        int offset = this.g;
        // Bounds are checked against h, then shifted by g, so the new sublist reads from i
        // directly.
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
