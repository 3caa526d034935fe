package unnamed;

/**
 * A key for a subtype of the element under baseKey (Kotlin's AbstractCoroutineContextKey):
 * safeCast gives the element when it is of that subtype, else null.
 */
public final class Key2 implements ContextKey {
    public final ContextKey topLevelKey;
    public final Callback safeCast;

    public Key2(ContextKey baseKey, Callback safeCast) {
        this.safeCast = safeCast;
        this.topLevelKey = baseKey instanceof Key2 ? ((Key2) baseKey).topLevelKey : baseKey;
    }

    public final ContextElement2 tryCast(ContextElement2 element) {
        return (ContextElement2) this.safeCast.invoke(element);
    }
}
