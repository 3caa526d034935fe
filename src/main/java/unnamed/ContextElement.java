package unnamed;

/**
 * A coroutine context holding exactly one element under its key.
 */
public interface ContextElement extends CoroutineContext {
    ContextKey getKey();
}
