package unnamed;

/**
 * Acts as its own key, so e returns it and h removes it only when given this same object.
 */
public final class EmptyContext implements f5, g5 {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final Object b(Object obj, yc contextFolder) {
        return contextFolder.e(obj, this);
    }

    @Override
    public final h5 d(h5 coroutineContext) {
        return tl.D(this, coroutineContext);
    }

    @Override
    public final f5 e(g5 contextKey) {
        if (Checks.areEqual(this, contextKey)) {
            return this;
        }
        return null;
    }

    @Override
    public final g5 getKey() {
        return this;
    }

    @Override
    public final h5 h(g5 contextKey) {
        return Checks.areEqual(this, contextKey) ? EmptyContext2.EMPTY : this;
    }
}
