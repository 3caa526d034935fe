/*
 * Throw helpers that build a message by concatenation and throw in one call; throwFailure,
 * throwIoExceptionUnchecked and throwNoSuchField pass checked exceptions through sneakyThrow so
 * they need no throws clause. The same class is also a view filter that accepts focused views, and
 * a factory whose type field picks the KeyWrapper it creates.
 */
package unnamed;

import android.content.Context;
import android.view.View;

import java.io.IOException;

public final class Guards implements KeyWrapperFactory, ViewFilter {
    public final int type;

    public Guards(int type) {
        this.type = type;
    }

    /**
     * Message order is prefix, value, detail: prefix "bad ", value 3 and detail "!" give "bad 3!".
     */
    public static void throwIllegalArgumentMessage(int value, Object detail, String prefix) {
        throw new IllegalArgumentException(prefix + value + detail);
    }

    public static void throwIllegalArgument(Object object) {
        throw new IllegalArgumentException(object.toString());
    }

    public static void throwIoException(Object object, String str) throws IOException {
        throw new IOException(str + object);
    }

    public static void throwRuntime(String msg) {
        throw new RuntimeException(msg);
    }

    /**
     * The five parts join in argument order: "Index ", 5, " out of ", 3, "" gives "Index 5 out of
     * 3".
     */
    public static void throwIndexOutOfBounds(String prefix, int index, Object middle, int size, Object suffix) {
        throw new IndexOutOfBoundsException(prefix + index + middle + size + suffix);
    }

    public static void throwIllegalArgumentPlain(String str) {
        throw new IllegalArgumentException(str);
    }

    public static void throwIllegalArgumentFormatted(int value, Object detail, String prefix) {
        throw new IllegalArgumentException(prefix + value + detail);
    }

    public static void throwIllegalArgumentPrefixed(Object i, String s){
        String s2 = s + i;
        throwIllegalArgument(s2);
    }

    public static void throwIllegalState(Object s, String ss) {
        throw new IllegalStateException(ss+s);
    }

    public static void throwIllegalStateMessage(Object state, String message) {
        throw new IllegalStateException(message + state);
    }

    public static void throwIoExceptionWithSuffix(Object j, String str) throws IOException {
        throw new IOException(str + j + "）");
    }

    public static void throwIllegalStatePlain(String message) {
        throw new IllegalStateException(message);
    }

    /**
     * The exception is caught and rethrown through sneakyThrow, so it reaches the caller as is,
     * checked or not, with nothing declared here.
     */
    public static void throwFailure(String constant) {
        try {
            throw new DetailedIOException(constant);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void throwIoExceptionUnchecked(String message) {
        try {
            throw new IOException(message);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    public static void throwNoSuchField(Object i, String str) {
        try {
            throw new NoSuchFieldException(str + i);
        } catch (Throwable e) {
            throw sneakyThrow(e);
        }
    }

    @Override
    public boolean accept(View view) {
        return view.hasFocus();
    }

    public KeyWrapper create(Context context, KeyConfig config) throws java.lang.Exception {
        // Type 9 picks AlternateKeyWrapper; every other value falls to DefaultKeyWrapper.
        switch (type) {
            case 9:
                return new AlternateKeyWrapper(context, config);
            default:
                return new DefaultKeyWrapper(context, config);
        }
    }

    // Rethrows a checked exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // Generic casts are erased, so this cast does nothing at run time: the original throwable
        // is thrown unchanged, and the method never returns normally.
        throw (T) thrown;
    }
}
