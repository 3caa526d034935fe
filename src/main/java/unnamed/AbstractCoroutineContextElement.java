/*
 * A context element that is also a one-element context: get and minusKey compare keys by identity,
 * and fold applies the operation to this element once.
 */
package unnamed;

/**
 * An element that is its own one-element context, found under key.
 */
public abstract class AbstractCoroutineContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractCoroutineContextElement(ContextKey key) {
        this.key = key;
    }

    @Override
    public ContextKey getKey() {
        return this.key;
    }

    @Override
    public ContextElement get(ContextKey contextKey) {
        return this.key == contextKey ? this : null;
    }

    @Override
    public Object fold(Object initial, ContextFolder operation) {
        return operation.onResult(initial, this);
    }

    @Override
    public CoroutineContext minusKey(ContextKey contextKey) {
        // Removing its own key leaves the empty context; any other key leaves this element
        // unchanged.
        return this.key == contextKey ? EmptyCoroutineContext.EMPTY : this;
    }
}
