package unnamed;

/**
 * An indexed set of elements, at most one per key (Kotlin's CoroutineContext).
 */
public interface CoroutineContext {
    Object fold(Object initial, ContextFolder operation);

    ContextElement get(ContextKey key);

    CoroutineContext minusKey(ContextKey key);

    /**
     * Each element of context replaces the one under the same key here; the interceptor is kept
     * last, and a single remaining element is returned on its own.
     */
    default CoroutineContext plus(CoroutineContext context) {
        if (context == EmptyCoroutineContext.EMPTY) {
            return this;
        }
        return (CoroutineContext) context.fold(this, (acc, item) -> {
            ContextElement element = (ContextElement) item;
            CoroutineContext removed = ((CoroutineContext) acc).minusKey(element.getKey());
            if (removed == EmptyCoroutineContext.EMPTY) {
                return element;
            }
            ContextElement interceptor = removed.get(CoroutineKeys.INTERCEPTOR);
            if (interceptor == null) {
                return new CombinedContext(removed, element);
            }
            CoroutineContext left = removed.minusKey(CoroutineKeys.INTERCEPTOR);
            return left == EmptyCoroutineContext.EMPTY ? new CombinedContext(element, interceptor)
                    : new CombinedContext(new CombinedContext(left, element), interceptor);
        });
    }
}
