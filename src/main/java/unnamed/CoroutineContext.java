package unnamed;

/**
 * An indexed set of elements, at most one per key (Kotlin's CoroutineContext).
 */
public interface CoroutineContext {
    Object fold(Object initial, ContextFolder operation);

    ContextElement2 get(ContextKey key);

    CoroutineContext minusKey(ContextKey key);

    /**
     * Each element of context replaces the one under the same key here; the interceptor is kept
     * last, and a single remaining element is returned on its own.
     */
    default CoroutineContext plus(CoroutineContext context) {
        if (context == EmptyContext2.EMPTY) {
            return this;
        }
        return (CoroutineContext) context.fold(this, (acc, item) -> {
            ContextElement2 element = (ContextElement2) item;
            CoroutineContext removed = ((CoroutineContext) acc).minusKey(element.getKey());
            if (removed == EmptyContext2.EMPTY) {
                return element;
            }
            ContextElement2 interceptor = removed.get(CoroutineKeys.INTERCEPTOR);
            if (interceptor == null) {
                return new CombinedContext(removed, element);
            }
            CoroutineContext left = removed.minusKey(CoroutineKeys.INTERCEPTOR);
            return left == EmptyContext2.EMPTY ? new CombinedContext(element, interceptor)
                    : new CombinedContext(new CombinedContext(left, element), interceptor);
        });
    }
}
