/*
 * ResultHolder node that reports itself pending, is its own target, and is never detached.
 */
package unnamed;

public final class ResolvedResult extends LinkedNode implements ResultHolder {
    @Override
    public final boolean isPending() {
        return true;
    }

    @Override
    public final ResolvedResult getTarget() {
        return this;
    }

    @Override
    public final boolean isDetached() {
        return false;
    }
}
