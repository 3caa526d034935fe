package unnamed;

/**
 * A node of a lock-free linked list of handlers.
 */
public class LinkedNode {
    public boolean isDetached() {
        return false;
    }
}
