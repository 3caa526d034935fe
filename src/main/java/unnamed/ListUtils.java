package unnamed;

import java.util.Arrays;
import java.util.List;

/**
 * Kotlin's listOf: a fixed list in argument order.
 */
public final class ListUtils {

    @SafeVarargs
    public static <T> List<T> listOf(T... elements) {
        return elements.length == 0 ? (List<T>) EmptyList.INSTANCE : Arrays.asList(elements);
    }
}
