/*
 * Builds a Handler whose messages are asynchronous, so the looper's synchronization barriers do
 * not hold them back.
 */
package unnamed;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;

public final class HandlerFactory {

    /** An asynchronous Handler: createAsync on API 28+, else the hidden async constructor. */
    public static Handler forLooper(Looper looper) {
        if (Build.VERSION.SDK_INT >= 28) {
            return Handler.createAsync(looper);
        }
        try {
            return Handler.class.getDeclaredConstructor(Looper.class, Handler.Callback.class, Boolean.TYPE)
                    .newInstance(looper, null, Boolean.TRUE);
        } catch (ReflectiveOperationException e) {
            // If the hidden constructor is missing or blocked, this falls back to an ordinary
            // handler whose messages are synchronous.
            return new Handler(looper);
        }
    }
}
