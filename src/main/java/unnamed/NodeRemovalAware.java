package unnamed;

/**
 * An iterator over map nodes that must be told when a node is removed (SafeIterableMap's SupportRemove).
 */
public abstract class NodeRemovalAware {
    public abstract void onNodeRemoved(MapNode node);
}
