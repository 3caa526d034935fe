package unnamed;

/**
 * A lifecycle change, named by the state it leads to.
 */
public interface StateEvent {
    ObservedState getTargetState();
}
