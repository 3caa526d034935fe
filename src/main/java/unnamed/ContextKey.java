package unnamed;

/**
 * Key of a coroutine context element, compared by identity.
 */
public interface ContextKey {
}
