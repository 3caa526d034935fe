package unnamed;

/**
 * Says whether an owner is still active.
 */
public interface StateSource {
    boolean isActive();
}
