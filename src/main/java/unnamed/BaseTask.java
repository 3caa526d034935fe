/*
 * Static helpers: one rejects a parallelism below 1, and the others hand deep equality and deep
 * hashing to PlatformUtils.
 */
package unnamed;

public abstract class BaseTask {

    public static void checkParallelism(int parallelism) {
        if (parallelism < 1) {
            throw new IllegalArgumentException("Expected positive parallelism level, but got " + parallelism);
        }
    }

    public static boolean valuesEqual(Object a, Object b) {
        return PlatformUtils.deepEquals(a, b);
    }

    public static int valueHash(Object value) {
        return PlatformUtils.deepHashCode(value);
    }
}
