/*
 * A coroutine dispatcher that ignores the context and posts every runnable to its Handler. Tasks
 * therefore run one after another, in posting order, on that handler's looper thread.
 */
package unnamed;

import android.os.Handler;

/**
 * Dispatches by posting to a Handler's looper.
 */
public final class LooperDispatcher extends CoroutineDispatcher {
    public final Handler handler;
    public final boolean invokeImmediately;

    public LooperDispatcher(Handler handler, boolean invokeImmediately) {
        this.handler = handler;
        this.invokeImmediately = invokeImmediately;
    }

    @Override
    public final void dispatch(CoroutineContext coroutineContext, Runnable runnable) {
        this.handler.post(runnable);
    }
}
