/*
 * Walks a LinkedNodeMap's nodes from start along next links, and keeps working when the node it
 * stands on is removed. atFirst means no node has been returned yet. onNodeRemoved moves current
 * back to its predecessor, so the following next() continues from there. If the removed node had
 * no predecessor, the iterator returns to atFirst and starts again from the list's start.
 */
package unnamed;

import java.util.Iterator;

public final class NodeListIterator extends NodeRemovalAware implements Iterator {
    public MapNode current;
    public boolean atFirst;
    public final LinkedNodeMap list;

    public NodeListIterator(LinkedNodeMap list) {
        this.list = list;
        this.atFirst = true;
    }

    @Override
    public final void onNodeRemoved(MapNode mapNode) {
        MapNode current = this.current;
        if (mapNode == current) {
            this.current = current.previous;
            atFirst = (this.current == null);
        }
    }

    @Override
    public final boolean hasNext() {
        if (atFirst) {
            return (this.list.start != null);
        } else {
            // After the first step, a further element exists only while the current node has a
            // successor.
            return (this.current != null && this.current.next != null);
        }
    }

    @Override
    public final Object next() {
        if (atFirst) {
            this.atFirst = false;
            this.current = list.start;
        } else {
            // Stepping past the end returns null instead of throwing NoSuchElementException.
            this.current = (this.current != null) ? this.current.next : null;
        }
        return this.current;
    }
}
