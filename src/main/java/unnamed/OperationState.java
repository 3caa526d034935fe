package unnamed;

/**
 * One state of a TrackedOperation: the action that enters it, its owner, and its key in the
 * tracker's byKey map.
 */
public abstract class OperationState {
    public Runnable action;
    public OwnerRef owner;

    public abstract Object key();
}
