package unnamed;

/**
 * The context with no elements (Kotlin's EmptyCoroutineContext).
 */
public final class EmptyContext2 implements CoroutineContext {
    public static final EmptyContext2 EMPTY = new EmptyContext2();

    @Override
    public final Object fold(Object initial, ContextFolder operation) {
        return initial;
    }

    @Override
    public final ContextElement2 get(ContextKey key) {
        return null;
    }

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        return this;
    }

    @Override
    public final CoroutineContext plus(CoroutineContext context) {
        return context;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}
