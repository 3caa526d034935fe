package unnamed;

import java.util.Collections;
import java.util.WeakHashMap;

/**
 * This class has no members; loading it only runs the static block.
 */
public final class WeakSetHolder {
    static {
        // Builds a weak-keyed set; the result is not kept
        Collections.newSetFromMap(new WeakHashMap<>());
    }
}
