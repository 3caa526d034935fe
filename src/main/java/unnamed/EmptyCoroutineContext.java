/*
 * Acts as the identity of context composition: fold returns the seed, get finds nothing, and
 * minusKey and plus hand back the other side unchanged. Other code tests for it with == EMPTY, so
 * the shared EMPTY instance is the one to pass around.
 */
package unnamed;

/**
 * The context with no elements (Kotlin's EmptyCoroutineContext).
 */
public final class EmptyCoroutineContext implements CoroutineContext {
    public static final EmptyCoroutineContext EMPTY = new EmptyCoroutineContext();

    @Override
    public final Object fold(Object initial, ContextFolder operation) {
        return initial;
    }

    @Override
    public final ContextElement get(ContextKey key) {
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
