/*
 * Keeps a context as a left-leaning chain of nodes, each pairing the earlier context with its
 * newest element. fold visits left before element, so elements come out oldest first, while get
 * checks the newest first.
 */
package unnamed;

/**
 * A context of two or more elements: left holds the earlier ones, element the last one added.
 */
public final class CombinedContext implements CoroutineContext {
    public final CoroutineContext left;
    public final ContextElement element;

    public CombinedContext(CoroutineContext left, ContextElement element) {
        this.left = left;
        this.element = element;
    }

    @Override
    public final Object fold(Object initial, ContextFolder operation) {
        return operation.onResult(this.left.fold(initial, operation), this.element);
    }

    @Override
    public final ContextElement get(ContextKey key) {
        ContextElement found = this.element.get(key);
        return found != null ? found : this.left.get(key);
    }

    @Override
    public final CoroutineContext minusKey(ContextKey key) {
        if (this.element.get(key) != null) {
            return this.left;
        }
        CoroutineContext newLeft = this.left.minusKey(key);
        // The same reference back means the key was absent throughout, so this node is reused
        // unchanged.
        if (newLeft == this.left) {
            return this;
        }
        // A lone remaining element is returned bare: removing A from (A, B) gives B, not a node
        // holding EMPTY and B.
        return newLeft == EmptyCoroutineContext.EMPTY ? this.element : new CombinedContext(newLeft, this.element);
    }
}
