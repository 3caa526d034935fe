package unnamed;

import java.util.HashMap;
import java.util.HashSet;

/**
 * Tracks operations as pending or running, and the current one per key; all three change under
 * this object's lock.
 */
public abstract class OperationTracker {
    public final HashSet running = new HashSet();
    public final HashSet pending = new HashSet();
    public final HashMap byKey = new HashMap();

    public abstract void refresh(TrackedOperation operation);
}
