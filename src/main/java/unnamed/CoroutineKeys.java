package unnamed;

/**
 * A context key; INTERCEPTOR is the key of the continuation interceptor (the dispatcher).
 */
public final class CoroutineKeys implements ContextKey {
    public static final CoroutineKeys INTERCEPTOR = new CoroutineKeys();
}
