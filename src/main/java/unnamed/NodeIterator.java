/*
 * Walks linked map nodes in one direction and stays valid when nodes are removed: lastReturned
 * holds the node next() returns next, and nextNode marks the last node to visit.
 */
package unnamed;

import java.util.Iterator;

public final class NodeIterator extends RemovalAwareIterator implements Iterator {
    public final int direction;
    public MapNode nextNode;
    public MapNode lastReturned;

    public NodeIterator(MapNode lastReturned, MapNode nextNode, int direction) {
        super();
        this.direction = direction;
        this.nextNode = nextNode;
        this.lastReturned = lastReturned;
    }

    @Override
    public final void removeNode(MapNode node) {
        if (nextNode == node && node == lastReturned) {
            lastReturned = null;
            nextNode = null;
        }
        // When the end marker itself is removed, it steps back toward the cursor: direction 0
        // walks via previous, so the marker moves to next, and the other way round for any other
        // direction.
        if (nextNode == node) {
            // Step the end marker away from the removed node
            switch (direction) {
                case 0:
                    nextNode = node.next;
                    break;
                default:
                    nextNode = node.previous;
                    break;
            }
        }
        MapNode mapNode = lastReturned;
        if (mapNode == node) {
            // A removed cursor node advances as next() would, or ends the walk if it was the end
            // marker.
            lastReturned = (mapNode != nextNode && nextNode != null) ? getNextNode(mapNode) : null;
        }
    }

    public final MapNode getNextNode(MapNode mapNode) {
        switch (direction) {
            case 0:
                return mapNode.previous;
            default:
                MapNode mapNode2 = mapNode.next;
                if (mapNode2 == null) {
                    return null;
                }
                return mapNode2;
        }
    }

    @Override // java.util.Iterator
    public final boolean hasNext() {
        return !(lastReturned == null);
    }

    @Override // java.util.Iterator
    public final Object next() {
        MapNode current = lastReturned;
        MapNode mapNode2 = nextNode;
        MapNode mapNode;
        // The walk stops after the end marker: with direction 1 over A-B-C, cursor A and marker C,
        // calls return A, B, C, and then hasNext is false.
        if (current != mapNode2 && mapNode2 != null) {
            mapNode = getNextNode(current);
        } else {
            mapNode = null;
        }
        lastReturned = mapNode;
        return current;
    }
}
