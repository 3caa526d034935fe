package unnamed;

import java.util.Iterator;

/**
 * A lazily walked run of values (Kotlin's Sequence).
 */
public interface Sequence {
    Iterator iterator();
}
