package unnamed;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/** Kotlin's shared empty read-only map: equal to any empty map, hash 0, "{}". */
public final class EmptyMap extends AbstractMap implements Serializable {
    public static final EmptyMap INSTANCE = new EmptyMap();

    @Override
    public Set entrySet() {
        return EmptySet.INSTANCE;
    }
}
