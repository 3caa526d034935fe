/*
 * Runs one of two steps, chosen by mode. Mode 0 only posts a mode-1 copy of itself onto a new pool
 * with one thread, so the work leaves the caller's thread. Any other mode calls
 * PlatformUtils.installProfile on the current thread with a direct executor.
 */
package unnamed;

import android.content.Context;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class BackgroundTask implements Runnable {
    public final int mode;
    public final Context context;

    public BackgroundTask(Context context, int mode) {
        this.mode = mode;
        this.context = context;
    }

    @Override // java.lang.Runnable
    public final void run() {
        Context context = this.context;
        switch (this.mode) {
            case 0:
                // hand the work to a single background thread
                ThreadPoolExecutor threadPoolExecutor = new ThreadPoolExecutor(0, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue());
                threadPoolExecutor.execute(new BackgroundTask(context, 1));
                return;
            default:
                PlatformUtils.installProfile(context, new DirectExecutor(), PlatformUtils.EMPTY_DIAGNOSTICS, false);
                return;
        }
    }
}
