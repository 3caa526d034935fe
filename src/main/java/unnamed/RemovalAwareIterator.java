package unnamed;

/**
 * An iterator over map nodes that must be told when a node is removed (SafeIterableMap's SupportRemove).
 */
public abstract class RemovalAwareIterator {
    public abstract void removeNode(MapNode node);
}
