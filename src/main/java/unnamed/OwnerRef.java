package unnamed;

/**
 * The owner of an OperationState; source is a StateSource.
 */
public class OwnerRef {
    public Object source;
}
