package unnamed;

/**
 * A map kept as a doubly linked list of nodes, starting at start (SafeIterableMap).
 */
public class LinkedNodeMap {
    public MapNode start;
}
