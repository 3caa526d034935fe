package unnamed;

/**
 * A parent's hold on a child job; childCancelled says whether the parent took the child's failure.
 */
public interface ChildHandle {
    boolean childCancelled(Throwable cause);
}
