/*
 * Shared no-op handle: dispose does nothing, and childCancelled always returns false, so it never
 * takes up a child's cancellation.
 */
package unnamed;

public final class NonDisposableHandle implements Disposable, ChildHandle {
    public static final NonDisposableHandle INSTANCE = new NonDisposableHandle();

    @Override
    public boolean childCancelled(Throwable cause) {
        return false;
    }

    @Override
    public String toString() {
        return "NonDisposableHandle";
    }

    @Override
    public void dispose() {
    }
}
