/*
 * Base for coroutine dispatchers that register under the interceptor key of a coroutine context
 * and run work through the subclass's dispatch method. get and minusKey accept either the
 * interceptor key itself or a polymorphic key whose top-level key is this element's key, so
 * callers can look up or remove the dispatcher by a more specific type. limitedParallelism wraps
 * the dispatcher in a LimitedDispatcher capped at the given count.
 */
package unnamed;

public abstract class CoroutineDispatcher extends AbstractCoroutineContextElement implements ContextElement {
    /**
     * Polymorphic key tied to the interceptor key; its cast helper decides which elements it
     * accepts.
     */
    public static final AbstractCoroutineContextKey KEY = new AbstractCoroutineContextKey(CoroutineKeys.INTERCEPTOR, new DispatcherSafeCast());

    public CoroutineDispatcher() {
        super(CoroutineKeys.INTERCEPTOR);
    }

    public boolean isDispatchAllowed(CoroutineContext coroutineContext) {
        // Dispatch is allowed for every subclass except NoneHolder instances.
        return !(this instanceof NoneHolder);
    }

    @Override // unnamed.AbstractCoroutineContextElement, unnamed.ContextElement
    public final ContextElement get(ContextKey contextKey) {
        if (contextKey instanceof AbstractCoroutineContextKey) {
            ContextKey contextKey2 = this.key;
            boolean keyMatches = true;
            AbstractCoroutineContextKey abstractKey = (AbstractCoroutineContextKey) contextKey;
            // An AbstractCoroutineContextKey matches if it is this element's key or has it as its top-level key; tryCast
            // then makes the final type check and may still return null.
            if (contextKey2 != abstractKey && abstractKey.topLevelKey != contextKey2) {
                keyMatches = false;
            }
            if (!keyMatches) {
                return null;
            }
            return abstractKey.tryCast(this);
        }
        if (CoroutineKeys.INTERCEPTOR == contextKey) {
            return this;
        }
        return null;
    }

    public CoroutineDispatcher limitedParallelism(int parallelism) {
        // The count is validated before wrapping, and LimitedDispatcher receives this dispatcher
        // as its base.
        BaseTask.checkParallelism(parallelism);
        return new LimitedDispatcher(this, parallelism);
    }

    @Override // unnamed.AbstractCoroutineContextElement, unnamed.CoroutineContext
    public final CoroutineContext minusKey(ContextKey contextKey) {
        if (contextKey instanceof AbstractCoroutineContextKey) {
            ContextKey contextKey2 = this.key;
            boolean keyMatches = true;
            AbstractCoroutineContextKey abstractKey = (AbstractCoroutineContextKey) contextKey;
            if (contextKey2 != abstractKey && abstractKey.topLevelKey != contextKey2) {
                keyMatches = false;
            }
            // Removal needs both a matching key and tryCast accepting this element; otherwise the
            // context is returned unchanged.
            if (keyMatches && abstractKey.tryCast(this) != null) {
                return EmptyCoroutineContext.EMPTY;
            }
        } else if (CoroutineKeys.INTERCEPTOR == contextKey) {
            return EmptyCoroutineContext.EMPTY;
        }
        return this;
    }

    public abstract void dispatch(CoroutineContext coroutineContext, Runnable runnable);

    @Override
    public String toString() {
        // Class name plus identity hash, e.g. "Foo@1a2b", tells dispatcher instances apart.
        return getClass().getSimpleName() + "@" + ParcelWriter.identityHash(this);
    }
}
