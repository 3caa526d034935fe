package unnamed;

/**
 * A parent's hold on a child job; handle says whether the parent took the child's failure.
 */
public interface ChildHandle {
    boolean handle(Throwable cause);
}
