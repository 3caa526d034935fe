package unnamed;

/**
 * Holds one continuation; every invoke call forwards a resume with Unit to it.
 */
public final class ContinuationResumer implements Callback {
    public final CancellableContinuation continuation;

    public ContinuationResumer(CancellableContinuation cancellableContinuation) {
        this.continuation = cancellableContinuation;
    }

    // The argument is the cancellation cause; it is ignored and the continuation resumes with Unit.
    @Override // unnamed.Callback
    public final Object invoke(Object obj) {
        Unit unit = Unit.INSTANCE;
        this.continuation.resumeWith(unit);
        return unit;
    }
}
