/*
 * A ResultHolder that is never pending and always returns the ResolvedResult it was built with.
 */
package unnamed;

public final class FixedResult implements ResultHolder {
    public final ResolvedResult target;

    public FixedResult(ResolvedResult resolvedResult) {
        this.target = resolvedResult;
    }

    @Override
    public final boolean isPending() {
        return false;
    }

    @Override
    public final ResolvedResult getTarget() {
        return this.target;
    }
}
