package unnamed;

/**
 * An operation an OperationTracker follows: its current state and what to run when that changes.
 */
public class TrackedOperation {
    public OperationState current;
    public Runnable onChange;
}
