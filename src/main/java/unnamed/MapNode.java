/*
 * Key-value entry with next and previous links, so entries can be chained both ways. It compares
 * equal only to another MapNode with equal key and value, hashes as key ^ value, and rejects
 * setValue.
 */
package unnamed;

import java.util.Map;

public final class MapNode implements Map.Entry {
    public final Object key;
    public final Object value;
    /**
     * The links can be changed but are left out of equals, hashCode and toString.
     */
    public MapNode next;
    public MapNode previous;

    public MapNode(Object key, Object value) {
        this.key = key;
        this.value = value;
    }

    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (!(o instanceof MapNode)) {
            return false;
        }
        MapNode that = (MapNode) o;
        return key.equals(that.key) && value.equals(that.value);
    }

    @Override
    public Object getKey() {
        return key;
    }

    @Override
    public Object getValue() {
        return value;
    }

    @Override
    public int hashCode() {
        return key.hashCode() ^ value.hashCode();
    }

    @Override
    public Object setValue(Object newValue) {
        throw new UnsupportedOperationException("An entry modification is not supported");
    }

    @Override
    public String toString() {
        return key + "=" + value;
    }
}
