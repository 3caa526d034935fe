package unnamed;

/**
 * A job state that may still be pending (kotlinx-coroutines' Incomplete); target is its list of handlers.
 */
public interface ResultHolder {
    boolean isPending();

    ResolvedResult getTarget();
}
