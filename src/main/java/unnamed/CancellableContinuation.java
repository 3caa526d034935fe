package unnamed;

/**
 * A suspended call that can be resumed with its result.
 */
public interface CancellableContinuation {
    void resumeWith(Object result);
}
