package unnamed;

/**
 * A lazy holder: runs init once and keeps its non-null result; init runs again after it threw.
 */
public final class ControlProvider {
    private final Callable init;
    private Object value;

    public ControlProvider(Callable init) {
        this.init = init;
    }

    public final synchronized Object get() {
        if (value == null) {
            try {
                value = init.call();
            } catch (Exception e) {
                throw sneakyThrow(e);
            }
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
