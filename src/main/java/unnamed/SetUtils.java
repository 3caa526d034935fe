package unnamed;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Read-only sets in insertion order, as Kotlin's setOf builds them.
 */
public final class SetUtils {

    @SafeVarargs
    public static <T> Set<T> setOf(T... elements) {
        if (elements.length == 0) {
            return (Set<T>) EmptySet.INSTANCE;
        }
        if (elements.length == 1) {
            return Collections.singleton(elements[0]);
        }
        LinkedHashSet<T> set = new LinkedHashSet<>(MapUtils.mapCapacity(elements.length));
        Collections.addAll(set, elements);
        return Collections.unmodifiableSet(set);
    }

    public static <T> Set<T> singletonSet(T element) {
        return Collections.singleton(element);
    }

    public static <T> LinkedHashSet<T> union(Set<T> a, Iterable<T> b) {
        LinkedHashSet<T> result = new LinkedHashSet<>(a);
        for (T element : b) {
            result.add(element);
        }
        return result;
    }
}
