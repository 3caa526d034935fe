package unnamed;

import java.io.Closeable;

public final class StreamUtils {

    /** Closes after a failure, adding a close failure to the first one as suppressed. */
    public static void closeFinally(Closeable closeable, Throwable cause) {
        if (closeable == null) {
            return;
        }
        if (cause == null) {
            try {
                closeable.close();
            } catch (Throwable e) {
                throw StreamUtils.<RuntimeException>rethrow(e);
            }
            return;
        }
        try {
            closeable.close();
        } catch (Throwable closeFailure) {
            cause.addSuppressed(closeFailure);
        }
    }

    // Rethrows a checked close failure unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    /** The wrapper type of a primitive class (void gives Void), else the class itself. */
    public static Class<?> toObjectType(ClassContainer container) {
        Class<?> cls = container.getJClass();
        if (!cls.isPrimitive()) {
            return cls;
        }
        switch (cls.getName()) {
            case "boolean":
                return Boolean.class;
            case "char":
                return Character.class;
            case "byte":
                return Byte.class;
            case "short":
                return Short.class;
            case "int":
                return Integer.class;
            case "float":
                return Float.class;
            case "long":
                return Long.class;
            case "double":
                return Double.class;
            default:
                return Void.class;
        }
    }

    /**
     * True when the previous session is clean: idle, terminal with cleanup confirmed, or
     * terminated after a reboot.
     */
    public static boolean isStateAllowed(String state, boolean cleanupConfirmed, boolean processTerminated) {
        return "idle".equals(state)
                || (BridgeSessionStore.terminalStates.contains(state) && cleanupConfirmed)
                || ("process_terminated_after_reboot".equals(state) && processTerminated);
    }
}
