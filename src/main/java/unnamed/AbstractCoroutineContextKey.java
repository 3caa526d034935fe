package unnamed;

/**
 * A key for a subtype of the element under baseKey (Kotlin's AbstractCoroutineContextKey):
 * safeCast gives the element when it is of that subtype, else null.
 */
public final class AbstractCoroutineContextKey implements ContextKey {
    public final ContextKey topLevelKey;
    public final Callback safeCast;

    public AbstractCoroutineContextKey(ContextKey baseKey, Callback safeCast) {
        this.safeCast = safeCast;
        this.topLevelKey = baseKey instanceof AbstractCoroutineContextKey ? ((AbstractCoroutineContextKey) baseKey).topLevelKey : baseKey;
    }

    public final ContextElement tryCast(ContextElement element) {
        return (ContextElement) this.safeCast.invoke(element);
    }
}
