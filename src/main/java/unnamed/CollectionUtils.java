package unnamed;

import java.util.Collection;

public final class CollectionUtils {

    /** A collection's size, else 10 (an ArrayList's default capacity). */
    public static int sizeOrDefault(Iterable iterable) {
        return iterable instanceof Collection ? ((Collection) iterable).size() : 10;
    }
}
