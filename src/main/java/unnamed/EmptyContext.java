package unnamed;

/**
 * Acts as its own key, so get returns it and minusKey removes it only when given this same object.
 */
public final class EmptyContext implements ContextElement, ContextKey {
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override
    public final Object fold(Object obj, ContextFolder contextFolder) {
        return contextFolder.onResult(obj, this);
    }

    @Override
    public final CoroutineContext plus(CoroutineContext coroutineContext) {
        return ContextElement.super.plus(coroutineContext);
    }

    @Override
    public final ContextElement get(ContextKey contextKey) {
        if (Checks.areEqual(this, contextKey)) {
            return this;
        }
        return null;
    }

    @Override
    public final ContextKey getKey() {
        return this;
    }

    @Override
    public final CoroutineContext minusKey(ContextKey contextKey) {
        return Checks.areEqual(this, contextKey) ? EmptyCoroutineContext.EMPTY : this;
    }
}
